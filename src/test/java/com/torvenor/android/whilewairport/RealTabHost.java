package com.torvenor.android.whilewairport;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

/**
 * Robolectric's own shadows keep tabs to themselves and start no tab activity. These shadows take their
 * place: TabHost, TabActivity and ActivityGroup run their own code as on a device, and the LocalActivityManager
 * starts each tab's activity, as a child of the tab activity, through Robolectric.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends ShadowActivity {
	}

	/**
	 * Extends RealActivityGroup, as TabActivity extends ActivityGroup.
	 */
	@Implements(TabActivity.class)
	public static class RealTabActivity extends RealActivityGroup {
	}

	@Implements(LocalActivityManager.class)
	public static class ChildActivityManager {
		@RealObject
		LocalActivityManager real;
		private final Map<String, Activity> children = new HashMap<String, Activity>();
		private Activity current;
		private String currentId;

		@Implementation
		protected Window startActivity(String id, Intent intent) throws Exception {
			// One activity per tab id: returning to a tab reuses the activity and its state
			// instead of starting another one.
			Activity child = children.get(id);
			if (child == null) {
				// The parent is kept only in this private framework field, so it is read by
				// reflection.
				Field parentField = LocalActivityManager.class.getDeclaredField("mParent");
				parentField.setAccessible(true);
				Activity parent = (Activity) parentField.get(real);
				ActivityController<? extends Activity> controller = Robolectric.buildActivity(
						Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
				// The parent is set before create, so getParent() already returns the tab activity
				// during the child's onCreate.
				Shadows.shadowOf(controller.get()).setParent(parent);
				// postCreate with null: the child starts without saved state.
				child = controller.create().start().postCreate(null).resume().get();
				children.put(id, child);
			}
			current = child;
			currentId = id;
			// The tab host shows this window's content as the tab's body.
			return child.getWindow();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			// Null until a tab's activity has been started.
			return current;
		}

		@Implementation
		protected String getCurrentId() {
			return currentId;
		}

		@Implementation
		protected Activity getActivity(String id) {
			return children.get(id);
		}
	}
}
