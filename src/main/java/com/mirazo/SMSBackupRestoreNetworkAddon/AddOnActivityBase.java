/*
 * Base for the add-on's activities: before creation it applies the dark theme only when the
 * launching intent carries a true UseDarkThemeKey extra, otherwise the light theme; it records
 * when it has been destroyed and makes subclasses implement updateAuthenticationStatus.
 */
package com.mirazo.SMSBackupRestoreNetworkAddon;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public abstract class AddOnActivityBase extends AppCompatActivity {

    private boolean mActivityDestroyed;

    public boolean isActivityDestroyed() {
        return mActivityDestroyed;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mActivityDestroyed = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra(Definitions.UseDarkThemeKey) && intent.getBooleanExtra(Definitions.UseDarkThemeKey, false)) {
            setTheme(R.style.BackupRestoreAppThemeDark);
        } else {
            setTheme(R.style.BackupRestoreAppThemeLight);
        }
        // The theme has to be set before super.onCreate so the views built there use it.
        super.onCreate(savedInstanceState);
    }

    public abstract void updateAuthenticationStatus();
}
