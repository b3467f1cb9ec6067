/*
 * Stand-in for the System UI's Quick Settings panel under Robolectric: from API 34 a tile opens its
 * app by handing the panel a PendingIntent, which the panel sends. Collapsing the panel is nothing
 * here. The rest of Robolectric's own TileService shadow stays.
 */
package stub;

import android.app.PendingIntent;
import android.service.quicksettings.TileService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTileService;

@Implements(TileService.class)
public class ShadowQsPanel extends ShadowTileService {
	@Implementation(minSdk = 34)
	protected void startActivityAndCollapse(PendingIntent pendingIntent) throws PendingIntent.CanceledException {
		pendingIntent.send();
	}
}
