/*
 * Navigation and state-change callbacks that group screens call on their host activity.
 * GroupHolderActivity implements each one, either by swapping fragments in its container, by
 * launching share intents or by finishing itself.
 */
package com.bratador.screens.group;

import com.bratador.models.Feed;
import com.bratador.models.Group;
import com.bratador.models.Message;

public interface GroupCallbacks {
    void onReplyToMessage();

    void gotoReply(Message message);

    void gotoPost(Group group);

    void gotoPagerFragment(Group group, Feed.FeedMessage message);

    /**
     * Passing false for addToBackStack makes the pager the root screen, so Back from it leaves the
     * activity.
     */
    void gotoPagerFragment(Group group, Feed.FeedMessage message, boolean showUsersTab, boolean addToBackStack);

    void gotoGroupSettings(int groupId, String chosenGroupName, String chosenGroupImageUrlPath, boolean isAdmin);

    /**
     * The user has just been banned from this group: need to adjust UI appropriately.
     */
    void bannedFromGroup();

    void gotoInviteByEmail(Group group);

    void gotoInviteByText(Group group);

    void gotoInviteByOtherMeans(Group group);
}
