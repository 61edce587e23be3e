/*
 * Lists the user's RunKeeper street team and opens a member's profile page in the in-app page
 * viewer when a row is tapped. onCreate starts the fetch through RunKeeperWorkout.getStreetTeam
 * and sets up the list view. getListCompleted later parses the JSON reply into member objects and
 * a parallel list of the usernames shown in the list. The click listener depends on those two
 * lists sharing their order, and it maps a shown row back to its member by username.
 */
package com.selvador.android.routetracker;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;
import com.selvador.android.runkeeper.RunKeeperStreetTeam;
import com.selvador.android.runkeeper.RunKeeperWorkout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class StreetTeamList extends SherlockListActivity {
	/**
	 * Members in reply order; only getListCompleted fills this list, so it stays empty until the
	 * fetch completes.
	 */
	private ArrayList<RunKeeperStreetTeam> streetTeamMember;
	ListView lv;	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.runkeeper_street_team);
        streetTeamMember = new ArrayList<RunKeeperStreetTeam>();
        RunKeeperWorkout runkeeper = new RunKeeperWorkout(this);
        runkeeper.getStreetTeam(getListCompleted);
        

         lv = getListView();
        lv.setTextFilterEnabled(true);
        lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        lv.setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_OVERLAY);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				Bundle b = new Bundle();
				// The list may be filtered, so the member is found by the name shown at this
				// position; streetTeamMember and memberNames are filled in the same loop and order.
				int memberIndex = 0;
				// The scan stops at the first member whose username equals the shown row, so when
				// names repeat, the earliest member's page opens.
				while (!parent.getItemAtPosition(position).equals(streetTeamMember.get(memberIndex).getUsername()))
					memberIndex++;
				String page = streetTeamMember.get(memberIndex).getProfilePage();
				b.putString("ARTICLE_LINK", page);
				Intent news_page = new Intent(getApplicationContext() , ReadArticlePage.class);
				news_page.putExtras(b);
				startActivity(news_page);
				
			}
			});
        }

	/**
	 * Created with the activity, so it runs on the main thread. A null msg.obj, unparseable JSON
	 * or a missing items array all end in the catch, which shows a failure toast and sets no
	 * adapter.
	 */
	private Handler getListCompleted = new Handler(){

		@Override
		public void handleMessage(Message msg)
		{
			try
			{
				JSONObject jObject = new JSONObject( msg.obj.toString() );
		 		JSONArray jArray = jObject.getJSONArray("items");
		 		ArrayList<String> memberNames = new ArrayList<String>();
		 		
		 		for ( int i=0; i<jArray.length() ; i++ )
		 		{
		 			RunKeeperStreetTeam member = new RunKeeperStreetTeam ( jArray.getJSONObject(i)  );
		 			streetTeamMember.add(member);
		 			memberNames.add(member.getUsername());
		 		}
		 		// The adapter holds only usernames in the team_member layout. It is set after the
		 		// loop, so both lists are complete before any row can be clicked.
		 		setListAdapter(new ArrayAdapter<String>(StreetTeamList.this, R.layout.team_member, memberNames));

		        lv = getListView();
		 		
		 		
			}
			catch (Exception e )
			{
				Toast.makeText(StreetTeamList.this, R.string.retrieve_information_failed, Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}

		}
	
	};
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
	        switch (item.getItemId()){
	        case android.R.id.home:
	            finish();
	            break;
	    }
			return true;
		}

    }
