/*
 * Shows the screens' titles in a list and, on a tap, opens the class named at the same position.
 */
package com.evriren.bestapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists the screens by title and opens the one tapped.
 */
public class Launcher extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The tapped position also indexes this array, so it must line up entry for entry with the
        // title array; a longer title array would throw when an extra entry is tapped.
        final String[] classes = getResources().getStringArray(R.array.launcher_classes);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.launcher_titles)));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The Market39182 entry goes to that class's runIntent instead of being started as
                // an activity by class name.
                if (classes[position].equals(Market39182.class.getName()))
                    new Market39182().runIntent(Launcher.this);
                else
                    startActivity(new Intent().setClassName(Launcher.this, classes[position]));
            }
        });
        setContentView(list);
    }
}
