/*
 * Lists the solutions saved in the app database and reopens one in SolutionActivity when it is
 * tapped. The tapped row's id is the key used to fetch the full solution. Its input string and
 * operation then become the same extras a fresh calculation uses, so SolutionActivity finds the
 * saved copy and shows it without a request.
 */
package nl.miverel.mathstep.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import nl.miverel.mathstep.R;
import nl.miverel.mathstep.app.MathStepApplication;
import nl.miverel.mathstep.helpers.SolutionAdapter;
import nl.miverel.mathstep.models.Solution;

public class SolutionsActivity extends SherlockActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_solutions);

		// Load solutions adapter in
		final ListView list = (ListView)findViewById(R.id.solutions_list);
		list.setAdapter(new SolutionAdapter(this,
				((MathStepApplication)getApplication()).getDatabase()));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> listView, View v, int pos,
					long id) {
				// Get solution from db
				Solution sol = ((MathStepApplication)getApplication()).getDatabase()
						.getSavedSolution((int) id);

				// Start solution intent
				Intent solutionIntent = new Intent(SolutionsActivity.this, SolutionActivity.class);
				// The original input string is passed rather than the parsed tree, because
				// SolutionActivity parses it again and looks up the saved solution with the
				// result.
				solutionIntent.putExtra("expression", sol.input.getInputString());
				solutionIntent.putExtra("operation", sol.operation);

				startActivity(solutionIntent);
			}
		});
		// The list shows this empty view in its place whenever the adapter has no rows.
		list.setEmptyView(findViewById(R.id.solutions_empty));

		// Enable up button
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
}
