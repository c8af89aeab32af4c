package com.melrerel.example;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.melrerel.Melrerel;
import com.melrerel.utils.Utils;

import java.util.ArrayList;
import java.util.Random;

public class APIUI extends Activity {
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        LinearLayout layout = new LinearLayout(this);
        
        Button addAlias = new Button(this);
        addAlias.setText("Alias test");
        addAlias.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... params) {
						
						String alias = "12345";
						Utils.Debug("Setting alias to "+alias);
						boolean result = Melrerel.setDeviceAlias(alias);
						Utils.Debug("Result is "+result);
						String got = Melrerel.getDeviceAlias();
						Utils.Debug("Got alias from device = "+got);
						
						boolean same = alias.equals(got);
						Utils.Debug("Are they the same ? "+same);
						
						boolean remove = Melrerel.removeDeviceAlias();
						Utils.Debug("Remove properly ? "+remove);
						
						String gotAfterRemove = Melrerel.getDeviceAlias();
						Utils.Debug("Got alias from device = "+gotAfterRemove);
						
						return null;
					}
					
				}.execute();
			}
		});
        layout.addView(addAlias);
        
        Button addTag = new Button(this);
        addTag.setText("Tags test");
        addTag.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... params) {
						
						// Getting device tags:
						ArrayList<String> tags = Melrerel.getTagList();
						
						Utils.Debug("Got tags from device = "+tags );
						if (tags != null && tags.size() > 0) {
							String tag = tags.get(0);
							ArrayList<String> devTags = new ArrayList<String>();
							devTags.add(tag);
							Utils.Debug("Adding "+devTags+" to device");
							boolean addedToDevice = Melrerel.addTagsToDevice(devTags);
							Utils.Debug("Adding "+devTags+" to device was a "+addedToDevice);
							ArrayList<String> tagsAfterRemoval = Melrerel.getDeviceTags();
							Utils.Debug("Tags of device after removing them:"+tagsAfterRemoval);
						}
						String rand = String.valueOf(new Random().nextLong());
						Utils.Debug("Try to add random string");
						if (tags == null) {
							tags = new ArrayList<String>();
						}
						tags.add(String.valueOf(rand));
						boolean addRandomResult = Melrerel.addTagsToDevice(tags);
						Utils.Debug("Add suppose to return false -"+addRandomResult);
						return null;
					}
					
				}.execute();
				
			}
		});
        layout.addView(addTag);
        
        Button att = new Button(this);
        att.setText("Attributes test");
        att.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... params) {
						
						
						return null;
					}
					
				}.execute();
			}
		});
        layout.addView(att);
        
        this.setContentView(layout);
    }
}
