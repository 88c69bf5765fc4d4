package com.renvivel.yce.keychain;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.FullBackupDataOutput;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;

import com.renvivel.yce.MainActivity;

import java.io.IOException;

import kotlin.Unit;

public final class KeyChainBackupAgent extends BackupAgentHelper
{
  @Override
  public void onBackup(ParcelFileDescriptor paramParcelFileDescriptor1, BackupDataOutput paramBackupDataOutput, ParcelFileDescriptor paramParcelFileDescriptor2)
    throws IOException
  {
    // Uses the same lock as MainActivity, so the key chain preferences cannot change while being
    // backed up.
    synchronized (MainActivity.Companion.getKeyChainLock())
    {
      super.onBackup(paramParcelFileDescriptor1, paramBackupDataOutput, paramParcelFileDescriptor2);
      Unit localUnit = Unit.INSTANCE;
      return ;
    }
  }
  
  @Override
  public void onCreate()
  {
    // The helper key names this data set in the backup; renaming it leaves earlier backups
    // unmatched on restore.
    addHelper("yce_key_chain", new SharedPreferencesBackupHelper(this, "key_chain_prefs"));
  }
  
  // Full backups are not performed by this agent.
  @Override
  public void onFullBackup(FullBackupDataOutput paramFullBackupDataOutput) {}
  
  @Override
  public void onRestore(BackupDataInput paramBackupDataInput, int paramInt, ParcelFileDescriptor paramParcelFileDescriptor)
    throws IOException
  {
    // Restore writes the preferences under the same lock, so readers never see a half-restored
    // file.
    synchronized (MainActivity.Companion.getKeyChainLock())
    {
      super.onRestore(paramBackupDataInput, paramInt, paramParcelFileDescriptor);
      Unit localUnit = Unit.INSTANCE;
      return ;
    }
  }
}
