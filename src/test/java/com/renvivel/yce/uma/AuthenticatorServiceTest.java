/*
 * Checks that the package resolves AuthenticatorService for the account-authenticator intent and
 * that the service's binder speaks IAccountAuthenticator. It also checks that an addAccount
 * request through that binder is answered with the unsupported-operation error code.
 */
package com.renvivel.yce.uma;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuthenticatorServiceTest {
    @Test
    public void bindsAnAuthenticatorThatSupportsNoRequest() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentServices(intent, 0);
        // The first resolved service must be this class; an empty result would throw here instead.
        assertEquals(AuthenticatorService.class.getName(), found.get(0).serviceInfo.name);

        IBinder binder = Robolectric.buildService(AuthenticatorService.class, intent).create().get().onBind(intent);
        assertEquals("android.accounts.IAccountAuthenticator", binder.getInterfaceDescriptor());
        // The permission is granted so the binder call is not refused for lacking ACCOUNT_MANAGER,
        // and the reply reflects the service's own answer.
        shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        // A one-element array lets the anonymous callback record the error code; it stays 0 if
        // onError never runs, which fails the last assertion.
        int[] error = {0};
        IAccountAuthenticator.Stub.asInterface(binder).addAccount(new IAccountAuthenticatorResponse.Stub() {
            @Override public void onResult(Bundle value) {}
            @Override public void onRequestContinued() {}
            @Override public void onError(int code, String message) { error[0] = code; }
        }, "com.renvivel.yce", null, null, new Bundle());
        assertEquals(AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION, error[0]);
    }
}
