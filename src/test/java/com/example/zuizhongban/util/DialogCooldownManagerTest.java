/*
 * Checks that a dialog shown under a tag keeps its type's cooldown. It writes the last-shown time
 * straight into the dialog_cooldown preferences under the key last_shown_update_home, then asks
 * canShow. A type without a cooldown stays showable right after markShown.
 */
package com.example.zuizhongban.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DialogCooldownManagerTest {
    @Test
    public void aTaggedDialogKeepsItsTypesCooldown() {
        Context context = RuntimeEnvironment.getApplication();
        // Shown a minute ago: past the 3 s default, well inside the update's 12 hours.
        context.getSharedPreferences("dialog_cooldown", Context.MODE_PRIVATE).edit()
                .putLong("last_shown_update_home", System.currentTimeMillis() - 60_000).commit();
        assertFalse(DialogCooldownManager.canShow(context, DialogCooldownManager.DIALOG_UPDATE, "home"));
        // The agreement has no cooldown, tagged or not.
        DialogCooldownManager.markShown(context, DialogCooldownManager.DIALOG_VIP_AGREEMENT, "pay");
        assertTrue(DialogCooldownManager.canShow(context, DialogCooldownManager.DIALOG_VIP_AGREEMENT, "pay"));
    }
}
