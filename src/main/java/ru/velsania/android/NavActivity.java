/*
 * Subclasses supply their layout through getLayoutResourceID, and that layout must hold the
 * drawer_layout, nav_view and nav_button views. Any pick closes the drawer before the item is
 * handed to onNavigationItemSelected, which subclasses may override.
 */
package ru.velsania.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;

import net.sevstar.fcam.R;

/**
 * Base of the screens with the navigation drawer. The camera list starts the others with the
 * extra menuItemId and request code 4; on those screens choosing another item returns it as itemID
 * and finishes, and the list then opens it.
 */
public class NavActivity extends FragmentActivity implements NavigationView.OnNavigationItemSelectedListener
{
	protected DrawerLayout mDrawerLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// getLayoutResourceID is called here, before any field a subclass sets in its own
		// onCreate, so it should return a constant.
		setContentView(getLayoutResourceID());

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener()
		{
			@Override
			public boolean onNavigationItemSelected(MenuItem item)
			{
				mDrawerLayout.closeDrawer(GravityCompat.START);
				return NavActivity.this.onNavigationItemSelected(item);
			}
		});

		int menuItemId = getIntent().getIntExtra("menuItemId", 0);
		// 0 means the extra is absent, so no item is checked.
		if (menuItemId != 0)
			navigationView.setCheckedItem(menuItemId);

		findViewById(R.id.nav_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mDrawerLayout.openDrawer(GravityCompat.START);
			}
		});
	}

	protected int getLayoutResourceID()
	{
		return 0;
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		// Picking this screen's own item only closes the drawer. A screen started without
		// menuItemId compares against 0, so it returns any nonzero id.
		if (id != getIntent().getIntExtra("menuItemId", 0))
		{
			Intent data = new Intent();
			data.putExtra("itemID", id);
			setResult(RESULT_OK, data);
			finish();
		}
		return true;
	}
}
