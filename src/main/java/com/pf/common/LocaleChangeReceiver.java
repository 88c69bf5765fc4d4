/*
 * On every broadcast it passes a runnable that calls AppContextHolder.onLocaleChanged into the
 * s8.a_2 call chain below. ErrorHandlers.DEFAULT is the final argument of that chain, and the
 * receiver does no other work.
 */
package com.pf.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import base.AppContextHolder;
import errors.ErrorHandlers;

public class LocaleChangeReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        s8.a_2
                .b(new x8.a_2()
                {
                    @Override
                    public void run()
                    {
                        AppContextHolder.onLocaleChanged();
                    }
                })
                .h(G8.a_2.b())
                .f(z8.a_2.c, ErrorHandlers.DEFAULT);
    }
}
