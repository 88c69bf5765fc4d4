/*
 * On every broadcast it passes a runnable that calls AppContextHolder.onLocaleChanged into the
 * Completable chain below. ErrorHandlers.DEFAULT is the final argument of that chain, and the
 * receiver does no other work.
 */
package com.pf.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import base.AppContextHolder;
import errors.ErrorHandlers;
import io.reactivex.Completable;
import io.reactivex.functions.Action;
import io.reactivex.internal.functions.Functions;
import io.reactivex.schedulers.Schedulers;

public class LocaleChangeReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Completable
                .fromAction(new Action()
                {
                    @Override
                    public void run()
                    {
                        AppContextHolder.onLocaleChanged();
                    }
                })
                .subscribeOn(Schedulers.io())
                .subscribe(Functions.EMPTY_ACTION, ErrorHandlers.DEFAULT);
    }
}
