/*
 * Activity that only inflates the testactivity layout and sets it as its content view, with no
 * other behaviour.
 */
package mobi.rennovik.launcher2;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;

public class testActivity extends Activity {
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		setContentView(inflater.inflate(R.layout.testactivity, null));
		
	}
}
