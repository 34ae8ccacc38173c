/*
 * home_screen_titles fills the list, and the entry at the same position in home_screen_classes
 * names the activity class a tap launches.
 */
package com.mivorio.dev27966.app215859;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** Start screen: lists the audio screens by title and opens the one tapped. */
public class Home extends AppCompatActivity implements AdapterView.OnItemClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.home_screen_titles)));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Relies on both arrays having the same order and length.
        String name = getResources().getStringArray(R.array.home_screen_classes)[position];
        // setClassName looks the class up within this app's package.
        startActivity(new Intent().setClassName(this, name));
    }
}
