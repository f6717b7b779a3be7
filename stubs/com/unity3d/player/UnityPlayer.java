// Stand-in for Unity's own com.unity3d.player.UnityPlayer, which Unity brings to the game: it holds only the
// activity that Unity sets for its plugins. The packaged jar leaves it out.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {

    public static Activity currentActivity;
}
