/*
 * Adds buttons to the list of a ListActivity and shows simple alerts. addHeaderButton counts the
 * friends among the selected taxis and adds a header that opens ActivityGroupDetail with them, or
 * ContactsTabActivity when there are none. addFooterButton appends a button that always opens
 * ContactsTabActivity. Both cast the context to ListActivity, so they must be given one.
 */
package com.torvenor.android.whilewairport.utils;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.torvenor.android.whilewairport.activity.ActivityGroupDetail;
import com.torvenor.android.whilewairport.activity.ContactsTabActivity;
import com.torvenor.android.whilewairport.activity.R;
import com.torvenor.android.whilewairport.model.Airport;
import com.torvenor.android.whilewairport.model.Taxi;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class WWDisplayUtils {
	
	
	
	// Tratamiento para los mensajes de error
    public static void showAlert(String msg,Context ctx ){
      	
      	AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
      	builder.setMessage(msg)
      	       .setCancelable(false)
      	       .setPositiveButton(ctx.getString(R.string.common_bt_ok), new DialogInterface.OnClickListener() {
      	           public void onClick(DialogInterface dialog, int id) {
      	               
      	           }
      	       });
      
      	AlertDialog alert = builder.create();
      	alert.show();  	
      }
	
    
    /**
     * A friend is a taxi whose user reports isFriend(); e.g. five taxis with two friends give a
     * count of 2 and the plural contacts_bt_conexions pattern.
     */
    public static void addHeaderButton(final List<Taxi> mSelectedItems, final Airport airport, final Context ctx){
    	
    	
    	
    	final LayoutInflater inflate= (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	int numConexions = 0;
    	final ArrayList<Taxi> conexions = new ArrayList<Taxi>();
		Button b = (Button)inflate.inflate(R.layout.bt_yellow, null);
		b.setTextSize(16);
		
		// Obtener las conexiones
		for(Taxi t: mSelectedItems){
			if(t.getUser().isFriend()){
				conexions.add(t);
				numConexions++;
			}
		}
    	
		String buttonText;
		
    	if(numConexions>0) {
    		MessageFormat mask;
    		if(numConexions>1) 
    			mask = new MessageFormat(ctx.getResources().getString(R.string.contacts_bt_conexions));
			else
				mask = new MessageFormat(ctx.getResources().getString(R.string.contacts_bt_conexion));
			Object[] items={numConexions};
			buttonText=mask.format(items);
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					// The detail screen receives only the friend subset, together with
					// hideButton=true, the airport and groupType 3.
					Bundle b =new Bundle();
					b.putSerializable("selectedItems", conexions);
					b.putBoolean("hideButton", true);
					b.putSerializable("airport", airport);
					b.putInt("groupType", 3);
					
					Intent intent = new Intent(ctx, ActivityGroupDetail.class);
					intent.putExtras(b);
					
					ctx.startActivity(intent);
					
				}
			});
    	} else {
    		buttonText = ctx.getString(R.string.contacts_bt_no_conexions);
    		b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					Intent i = new Intent(ctx, ContactsTabActivity.class);
					ctx.startActivity(i);
				}
			});
    	}
		
		b.setText(buttonText);
    	ListView lv = ((ListActivity)ctx).getListView();
		// The adapter is cleared so the header can be swapped, since older Android versions accept
		// header views only before an adapter is set; the caller must set an adapter again
		// afterwards. The previous header is kept in the list's tag and removed first, so repeated
		// calls replace it rather than stacking.
		lv.setAdapter(null);
		lv.removeHeaderView((View) lv.getTag());
		lv.setTag(b);
		lv.addHeaderView(b);
    	
    }
    
    public static void addFooterButton(final ArrayList<Taxi> mSelectedItems, final Airport airport, final Context ctx) {
    	
    	
    	LayoutInflater inflate= (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ArrayList<Taxi> conexions = new ArrayList<Taxi>();
    	Button b = (Button)inflate.inflate(R.layout.bt_yellow, null);
 		b.setTextSize(18);
 		b.setText(ctx.getString(R.string.contacts_bt_all_mycontacts));
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				Intent i = new Intent(ctx, ContactsTabActivity.class);
				ctx.startActivity(i);
			}
		});
		
    	ListView lv = ((ListActivity)ctx).getListView();
    	// Unlike the header, the footer is not tracked, so each call appends another footer
    	// button.
    	lv.addFooterView(b);
    }
    
    
}
