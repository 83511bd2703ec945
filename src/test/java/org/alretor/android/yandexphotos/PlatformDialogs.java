/*
 * Routes an activity's managed-dialog calls past Robolectric's shadow to the real Activity code,
 * so a dialog is created before it is prepared. The calls covered are showDialog, dismissDialog
 * and removeDialog. Each override asks the reflector for the Platform view of the real object,
 * whose @Direct methods call the unshadowed Activity method.
 */
package org.alretor.android.yandexphotos;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Managed dialogs as the platform runs them: Robolectric's own showDialog calls onPrepareDialog
 * before the dialog's onCreate, so views an activity looks up there are missing.
 */
@Implements(Activity.class)
public class PlatformDialogs extends ShadowActivity {
    /**
     * The activity being shadowed; every call is passed on to it.
     */
    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        return reflector(Platform.class, activity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        reflector(Platform.class, activity).dismissDialog(id);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        reflector(Platform.class, activity).removeDialog(id);
    }

    @ForType(Activity.class)
    interface Platform {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
