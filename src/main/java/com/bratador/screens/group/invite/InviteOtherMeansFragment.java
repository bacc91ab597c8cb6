/*
 * Shows a group's invite code, and its password when there is one, as large bold coloured text
 * next to a box holding the group's image and name. onCreate copies the four strings from the
 * fragment arguments. onCreateView then fills the GroupBox and calls setupTextView, which relies
 * on those strings already being loaded. The fragment is registered on the app event bus only
 * between onResume and onPause. It refuses to attach unless its activity or parent fragment
 * provides GroupCallbacks.
 */
package com.bratador.screens.group.invite;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.groupapp.app.R;
import com.bratador.app.App;
import com.bratador.app.HasTitle;
import com.bratador.customviews.GroupBox;
import com.bratador.models.Group;
import com.bratador.screens.group.GroupCallbacks;

public class InviteOtherMeansFragment extends Fragment implements HasTitle
{
	
	private TextView mGroupCodeTextView;
	private String mGroupCode;
	private String mGroupPassword;
	private String mGroupImage;
	private String mGroupName;
	public Group mGroup;
	
	private GroupCallbacks mCallbacks;
	private GroupBox mGroupBox;
	
	/**
	 * Argument keys read in onCreate; whoever builds this fragment must supply the group code,
	 * because setupTextView calls length() on it, while the password may be left out.
	 */
	public static String ARG_GROUP_CODE = "arg_group_code";
	public static String ARG_GROUP_PASS = "arg_group_pass";
	public static String ARG_GROUP_IMAGE = "arg_image";
	public static String ARG_GROUP_NAME = "arg_name";
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		
		// The activity is checked before the parent fragment, so when both implement
		// GroupCallbacks the activity receives the callbacks.
		if (activity instanceof GroupCallbacks)
		{
			mCallbacks = (GroupCallbacks) activity;
		}
		else if(getParentFragment() != null && getParentFragment() instanceof GroupCallbacks)
		{
		    mCallbacks = (GroupCallbacks) getParentFragment();
		}
		else
		{
			throw new RuntimeException("Fragment needs to implement base activity's callbacks");
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
		
		// getArguments() must be non-null here; a key that is absent just leaves its field null.
		mGroupCode = getArguments().getString(ARG_GROUP_CODE);
		mGroupPassword = getArguments().getString(ARG_GROUP_PASS);
		mGroupName = getArguments().getString(ARG_GROUP_NAME);
		mGroupImage = getArguments().getString(ARG_GROUP_IMAGE);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		App.getEventBus().register(this);
	}
	
	@Override
	public void onPause()
	{
		App.getEventBus().unregister(this);
		super.onPause();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.invite_byothermeans_fragment, container, false);
		
		mGroupCodeTextView = (TextView) rootView.findViewById(R.id.invite_byother_means_groupcodetext_textview);
		mGroupBox = (GroupBox) rootView.findViewById(R.id.invite_byother_means_groupbox);
		mGroupBox.populate(mGroupImage, mGroupName);
		mGroupBox.enableSettingsButton(false);
		
		setupTextView();
		return rootView;
	}
	
	public void setupTextView()
	{
		// The code is padded with a space on each side, but the spans run from 0 to length+1, so
		// they cover the leading space and the code and not the trailing space: for code "AB12"
		// the text is " AB12 " (6 chars) and the spans cover indices 0 to 4.
		int end = mGroupCode.length()+1;
		SpannableString groupCodeSpannable = new SpannableString(" " + mGroupCode + " ");
		groupCodeSpannable.setSpan(new StyleSpan(Typeface.BOLD), 0, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		groupCodeSpannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.bratador_red)), 0, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		// With dip set to true, the span sizes the text at 32 density-independent pixels rather
		// than raw pixels.
		groupCodeSpannable.setSpan(new AbsoluteSizeSpan(32, true), 0, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		
		SpannableString groupPassSpannable = null;
		if(mGroupPassword != null)
		{
			// Only a leading space is added here, so length+1 is the whole string length and the
			// spans cover all of it.
			end = mGroupPassword.length()+1; 
			groupPassSpannable = new SpannableString(" " + mGroupPassword);
			groupPassSpannable.setSpan(new StyleSpan(Typeface.BOLD), 0, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			groupPassSpannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.bratador_red)), 0, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			groupPassSpannable.setSpan(new AbsoluteSizeSpan(32, true), 0, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		}
		
		SpannableStringBuilder sb = new SpannableStringBuilder()
			.append(getString(R.string.invite_groupcode_and_pass_1))
			.append(groupCodeSpannable);
		
		// With no password, the text ends right after the code and the second string resource is
		// not shown.
		if(groupPassSpannable != null)
		{
			sb.append(getString(R.string.invite_groupcode_and_pass_2))
			.append(groupPassSpannable);
		}
		// BufferType.SPANNABLE keeps the text as a Spannable, so the bold, colour and size spans
		// are shown.
		mGroupCodeTextView.setText(sb, TextView.BufferType.SPANNABLE);
	}

	@Override
	public String getFragmentOrActivityTitle()
	{
		return getString(R.string.invite_other_title);
	}
}
