/*
 * Stand-in for the tasks API's completion listener (stubs/; the tasks API comes only as an AAR):
 * called once its task has completed, on the main thread.
 */
package com.google.android.gms.tasks;

import androidx.annotation.NonNull;

public interface OnCompleteListener<TResult> {
    void onComplete(@NonNull Task<TResult> task);
}
