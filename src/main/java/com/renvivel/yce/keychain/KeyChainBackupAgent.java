/*
 * Backs up and restores the key_chain_prefs shared preferences through Android's key/value backup
 * service. onCreate registers one SharedPreferencesBackupHelper, and onBackup and onRestore run
 * the helper's default work while holding MainActivity's key chain lock, so they never overlap
 * with other code synchronized on that lock.
 */
package com.renvivel.yce.keychain;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.FullBackupDataOutput;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;

import com.renvivel.yce.MainActivity;

import java.io.IOException;

public final class KeyChainBackupAgent extends BackupAgentHelper
{
  @Override
  public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState)
    throws IOException
  {
    synchronized (MainActivity.Companion.getKeyChainLock())
    {
      super.onBackup(oldState, data, newState);
    }
  }
  
  @Override
  public void onCreate()
  {
    // The helper key yce_key_chain tags this data set in the backup stream, and restore hands
    // entities to the helper registered under that key.
    addHelper("yce_key_chain", new SharedPreferencesBackupHelper(this, "key_chain_prefs"));
  }
  
  // Full backups are not performed by this agent.
  @Override
  public void onFullBackup(FullBackupDataOutput data) {}
  
  @Override
  public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState)
    throws IOException
  {
    synchronized (MainActivity.Companion.getKeyChainLock())
    {
      super.onRestore(data, appVersionCode, newState);
    }
  }
}
