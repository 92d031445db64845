/*
 * Provides a settings entry whose dialog shows the installed app's version name. The positive
 * button opens a web page in a browser through an ACTION_VIEW intent, and the negative button only
 * closes the dialog.
 */
package com.torvoria.attendancemanager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class About extends DialogPreference
{
	public About(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// Both constructors set the same button labels, so the dialog looks the same however the
		// preference is inflated.
		setPositiveButtonText(R.string.google);
		setNegativeButtonText(R.string.action_thanks);
	}

	public About(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		setPositiveButtonText(R.string.google);
		setNegativeButtonText(R.string.action_thanks);
	}

	@Override
	protected View onCreateDialogView()
	{
		// The base view is discarded; the about layout replaces it as the whole dialog body.
		super.onCreateDialogView();
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.about, null);
		TextView version_tv = (TextView)view.findViewById(R.id.app_ver);

		// If the package lookup fails, the stack trace is printed and the version field is left
		// empty.
		String versionName = "";
		try {
			versionName = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		version_tv.setText(versionName);
		return view;
	}
	@Override  
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) 
	{  
		super.onPrepareDialogBuilder(builder);
		// Replaces the preference's own positive-button handler, so pressing it starts the browser
		// intent instead.
		builder.setPositiveButton(R.string.google, new DialogInterface.OnClickListener() 
		{  
			@Override 
			public void onClick(DialogInterface dialog, int which) 
			{  
				Uri uri = Uri.parse("https://profile.example/posts");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				getContext().startActivity(intent);
			}
		});
	}
}
