/*
 * Callbacks organization screens use to send contact or about-us text from a dialog, add custom
 * fields, request to join, and read organization and member.
 */
package air.animatorapp.android.Organizations;

import air.animatorapp.android.Models.JOrgItem;

import android.app.Dialog;

public interface OrgDataListener {
    void contactInfo();

    void sendContactInfoToServer(Dialog dialog, String contact);

    void aboutUs();

    void sendAboutUsToServer(Dialog dialog, String about);

    void addCustomFields();

    JOrgItem getMyOrgItem();

    void sendJoinRequest();

    String getMemberId();


}
