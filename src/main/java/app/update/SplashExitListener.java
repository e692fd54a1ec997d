/*
 * Removes the splash view as soon as its exit starts, so no exit animation plays.
 */
package app.update;

import android.window.SplashScreen;
import android.window.SplashScreenView;

public final class SplashExitListener implements SplashScreen.OnExitAnimationListener {

    @Override
    public final void onSplashScreenExit(SplashScreenView it) {
        it.remove();
    }

}
