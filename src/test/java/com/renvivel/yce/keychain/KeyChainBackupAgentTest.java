/*
 * Writes a value into key_chain_prefs and backs it up through KeyChainBackupAgent, expecting a
 * single entity under a prefixed key. It then deletes the preferences, restores them from that
 * entity and checks that the value is back.
 */
package com.renvivel.yce.keychain;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.backup.BackupDataOutput;
import android.content.Context;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.BackupAgentController;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;

@RunWith(RobolectricTestRunner.class)
public class KeyChainBackupAgentTest {
    @Test
    public void backsUpAndRestoresTheKeyChainPrefs() throws Exception {
        KeyChainBackupAgent agent = BackupAgentController.of(new KeyChainBackupAgent()).create().get();
        // commit writes synchronously, so the value is on disk before onBackup reads the
        // preferences.
        agent.getSharedPreferences("key_chain_prefs", Context.MODE_PRIVATE).edit().putString("aiAvatarCloudIds", "A1[ts]1").commit();
        ParcelFileDescriptor state = ParcelFileDescriptor.open(new File(agent.getCacheDir(), "state"),
                ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
        BackupDataOutput out = BackupDataOutputFactory.newInstance();
        // Backup gets no old state (null) and the cache file as its new state.
        agent.onBackup(null, out, state);
        List<BackupDataEntity> entities = shadowOf(out).getEntities();
        assertEquals(1, entities.size());
        assertEquals("yce_key_chain:key_chain_prefs", entities.get(0).key());

        // With the preferences deleted, the final read can only find the value if onRestore wrote
        // it back.
        agent.deleteSharedPreferences("key_chain_prefs");
        // The restore input holds just the entity captured above, with app version code 1.
        agent.onRestore(BackupDataInputBuilder.newBuilder().addEntity(entities.get(0)).build(), 1, state);
        state.close();
        assertEquals("A1[ts]1", agent.getSharedPreferences("key_chain_prefs", Context.MODE_PRIVATE).getString("aiAvatarCloudIds", null));
    }
}
