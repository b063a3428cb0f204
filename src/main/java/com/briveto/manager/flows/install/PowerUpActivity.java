/*
 * Power-up step of the install flow. It underlines its help label, quits the flow from the quit
 * button and opens an external help page from the help label.
 */
package com.briveto.manager.flows.install;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.briveto.manager.R;
import com.briveto.manager.flows.common.AbstractInstallActivity;
import com.briveto.manager.ui.UI;

public class PowerUpActivity extends AbstractInstallActivity {

	@Override
	protected void viewDidLoad() {
		super.viewDidLoad();
		
		TextView tv = (TextView)findViewById(R.id.needhelp);
		UI.underlineTextView(tv);
	}
	
	@Override
	public void quitClicked(View view) {
		quit();
	}

    public void needHelpClicked(View view) {

        Uri uri = Uri.parse("https://docs.example/wiki/spaces/DT/pages/132284469/Power+On+Instructions");
        // ACTION_VIEW hands the page to whichever installed app handles web links.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);

    }
}
