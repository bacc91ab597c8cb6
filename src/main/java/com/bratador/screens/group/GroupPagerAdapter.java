/*
 * Supplies the pager's two tabs: position 0 is a feed fragment given the group and the optional
 * feed message, and position 1 is a members fragment for the same group. FragmentPagerAdapter
 * calls getItem only for a page that has no fragment yet, so the group and message given to the
 * constructor decide what each new page shows.
 */
package com.bratador.screens.group;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.PareAppFragment;

import com.groupapp.app.R;
import com.bratador.models.Feed;
import com.bratador.models.Group;
import com.bratador.screens.group.feed.GroupFeedFragment;
import com.bratador.screens.group.members.GroupMembersFragment;

import java.util.Locale;

public class GroupPagerAdapter extends FragmentPagerAdapter {

    private Group mGroup;
    /**
     * Used only to look up tab titles in getPageTitle.
     */
    private final Context mApplicationContext;
    private final Feed.FeedMessage mMessage;

    public GroupPagerAdapter(Context applicationContext, FragmentManager fm, Group group, Feed.FeedMessage message) {
        super(fm);
        mGroup = group;
        mApplicationContext = applicationContext;
        mMessage = message;
    }

    @Override
    public Fragment getItem(int position) {
        PareAppFragment frag;
        switch (position) {
            case 0:
                frag = new GroupFeedFragment();
                Bundle arguments = new Bundle();
                arguments.putSerializable("mGroup", mGroup);
                arguments.putSerializable("message", mMessage);
                frag.setArguments(arguments);
                break;
            case 1:
                frag = GroupMembersFragment.newInstance(mGroup);
                break;
            default:
                // getCount returns 2, so any position other than 0 or 1 is rejected here.
                throw new IllegalArgumentException("No tab at pos: " + position);
        }
        return frag;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        Locale l = Locale.getDefault();
        String title = null;
        // Titles are upper-cased in the default locale, and any other position gives null.
        switch (position) {
            case 0:
                title = mApplicationContext.getString(R.string.group_feedTab_title).toUpperCase(l);
                break;
            case 1:
                title = mApplicationContext.getString(R.string.group_membersTab_title).toUpperCase(l);
                break;
        }
        return title;
    }
}
