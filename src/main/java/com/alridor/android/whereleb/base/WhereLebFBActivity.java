/*
 * Concrete base activity that hands every activity result to DataAccess.fbAuthorizeSSO after the
 * default handling; its bundle hooks are empty, so only the base class's shared state is saved and
 * restored.
 */
package com.alridor.android.whereleb.base;

import android.content.Intent;
import android.os.Bundle;

import com.alridor.android.whereleb.data.DataAccess;

public class WhereLebFBActivity extends WhereLebActivity {
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DataAccess.getInstance().fbAuthorizeSSO(requestCode, resultCode, data);   
    }

	@Override
	protected void saveInstanceState(Bundle outState) {}

	@Override
	protected void restoreInstanceState(Bundle savedInstanceState) {}
}
