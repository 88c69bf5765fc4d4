/*
 * Service that, when a client binds, returns the binder of a new AccountAuthenticator built on
 * this service.
 */
package com.renvivel.yce.uma;

import account.AccountAuthenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AuthenticatorService extends Service
{
    @Override
    public IBinder onBind(Intent intent)
    {
        return new AccountAuthenticator(this).getIBinder();
    }
}
