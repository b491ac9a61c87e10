package com.torvenor.android.whilewairport.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

public class HomeGeneric extends BaseActivity {
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.generic_home);
		
	    Intent intent = getIntent();
	    Bundle b = intent.getExtras();  
	    
	    String where_goes = b.getString("homelink");
        String content = "";
        String title = "";
        
        if(where_goes.equals("tos")){
        	content = getString(R.string.tos_screen_content);
        	title = getString(R.string.home_row_tos);
        }

        else if(where_goes.equals("policy")){
        	content = getString(R.string.privacy_policy);
        	title = getString(R.string.home_row_policy);
        }
        
        TextView mContent=(TextView) findViewById(R.id.generic_content);
    	mContent.setText(content);
    	
    	TextView mTitle=(TextView) findViewById(R.id.header_title_screen);
    	mTitle.setText(title);
	}
	    
}
