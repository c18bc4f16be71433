/*
 * Shows a tabbed pager of user-defined SMS command buttons for the selected device and turns a tap
 * into a prefilled message in the phone's SMS app. onCreateView loads the per-device button lists,
 * stored as JSON in SharedPreferences, into the static lists held by ConnectTaskFragment.
 * onViewCreated then builds the ViewPager, whose pages wrap those same lists in ArrayAdapters. A
 * tap builds the command text in sendSmsCommand, while a long press stores the row index in
 * ConnectTaskFragment.editIndex and opens an edit/delete dialog. Editing is handed to the host
 * activity through OnSmsEventListener, which later calls the matching save method to write the
 * list back.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.syvoria.common.SlidingTabLayout;
import com.syvoria.polservicesecurity.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lifecycle order matters: onAttach sets the listener, onCreateView fills preferences, lists,
 * phone number and credentials, and only then does onViewCreated create pages that read all of
 * them.
 */
public class ActionBarFragment extends Fragment {

    /**
     * Selects the branch of sendSmsCommand: home area commands, output commands, the SIM info
     * query from the GSM tab, and photo requests.
     */
    public enum SmsSendType {
        HOME_SEND, OUT_SEND, SIM, PHOTO_REQ
    }

    /**
     * Implemented by the host activity, which onAttach casts to this type. Every call in this
     * class passes an ADD_* PageType and a null bundle, both for new entries and for edits.
     */
    public interface OnSmsEventListener {
        void onSmsButtonAction(PageType actionCode, Bundle optional);
    }

    /**
     * Per-device file named "device_data_" + idCurrDevice, so id 5 opens "device_data_5". Set in
     * onCreateView and reopened by each save method; confirmDelete writes to whichever file was
     * opened last.
     */
    private SharedPreferences preferences;

    /**
     * Set in onAttach; used by the add and edit flows to hand control to the activity.
     */
    private OnSmsEventListener listener;

    /**
     * Recipient for launchSmsApp, read from preferences in onCreateView; it is "" when the key is
     * missing.
     */
    private String phoneNumber;
    /**
     * Both are looked up by idCurrDevice in onCreateView and form the prefix of every command
     * except the SIM query.
     */
    private String deviceLabel;
    private String deviceCode;

    /**
     * Each adapter is recreated whenever its page is instantiated and stays null until then; in
     * two-page mode outAdapter is never created.
     */
    private HomeSmsAdapter homeAdapter;
    private OutSmsAdapter outAdapter;
    private PhotoButtonAdapter photoAdapter;

    /**
     * Set true by a row tap and cleared at the start of sendSmsCommand; other classes reach it
     * through isItemClicked and setItemClicked.
     */
    private boolean itemClicked;

    /**
     * Public so other classes can reach the pager. gsmTabSelected is true while page 3 (GSM) is
     * shown, and is updated only for the five models listed in onViewCreated.
     */
    public ViewPager viewPager;
    public boolean gsmTabSelected;

    private SmsPagerAdapter pagerAdapter;

    /**
     * Each page is built directly as a View, and that View is also the page key, so
     * isViewFromObject is an identity check and destroyItem only removes it from the container.
     */
    class SmsPagerAdapter extends PagerAdapter {

        private View currentView;

        SmsPagerAdapter() {
            super();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            // Two-page mode (Home and Photo) when deviceModel equals "One". Otherwise four pages
            // (Home, Commands, Photo, GSM). getPageTitle and instantiateItem must follow the same
            // mapping.
            if (ConnectTaskFragment.deviceModel.equals("One")) {
                return 2;
            }
            return 4;
        }

        /**
         * POSITION_NONE makes the ViewPager treat every page as stale on notifyDataSetChanged and
         * rebuild it through instantiateItem. That reruns the create*Page methods, which recreate
         * the adapters and reset the empty-view visibility.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // In two-page mode position 1 is Photo and positions 2 and 3 get an empty title; in
            // four-page mode the order is 0 Home, 1 Commands, 2 Photo, 3 GSM.
            CharSequence title = "";
            boolean twoPages = ConnectTaskFragment.deviceModel.equals("One");
            switch (position) {
                case 0:
                    title = getString(R.string.barHome);
                    break;

                case 1:
                    title = twoPages ? getString(R.string.barPhoto) : getString(R.string.barCommands);
                    break;

                case 2:
                    title = twoPages ? "" : getString(R.string.barPhoto);
                    break;

                case 3:
                    title = twoPages ? "" : getString(R.string.barGsm);
                    break;
            }

            return title;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Without a host activity there is no inflater, so null is returned and nothing is
            // added to the container.
            Activity host = getActivity();
            if (host == null) {
                return null;
            }

            LayoutInflater inflater = host.getLayoutInflater();

            View view = null;
            boolean twoPages = ConnectTaskFragment.deviceModel.equals("One");
            switch (position) {
                case 0:
                    view = createHomePage(container, inflater);
                    break;

                case 1:
                    view = twoPages ? createPhotoPage(container, inflater) : createOutPage(container, inflater);
                    break;

                case 2:
                    view = twoPages ? null : createPhotoPage(container, inflater);
                    break;

                case 3:
                    view = twoPages ? null : createGsmPage(container, inflater);
                    break;
            }

            // A null view is not added, so positions without a page leave the container unchanged.
            if (view != null) {
                container.addView(view);
            }
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return object == view;
        }

        /**
         * Records the page the ViewPager treats as current; addButton and confirmDelete find that
         * page's empty view through getCurrentView.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            currentView = (View) object;
        }

        /**
         * Returns null until the ViewPager first calls setPrimaryItem.
         */
        View getCurrentView() {
            return currentView;
        }
    }

    /**
     * Row adapter for output buttons: each ValueHolder shows an icon chosen by its subtitle and
     * uses its title as the label.
     */
    private class OutSmsAdapter extends ArrayAdapter<ValueHolder> {

        /**
         * This is the same list passed to super, the shared ConnectTaskFragment.outSmsButtons, so
         * getCount follows adds and removes made elsewhere once notifyDataSetChanged runs.
         */
        ArrayList<ValueHolder> items;
        int layoutResId;
        Context context;
        /**
         * One field reused across getView calls; it only holds the holder of the row currently
         * being bound.
         */
        OutSmsViewHolder holder;

        OutSmsAdapter(Context context, int layoutResourceId, ArrayList<ValueHolder> data) {
            super(context, layoutResourceId, data);
            this.layoutResId = layoutResourceId;
            this.context = context;
            this.items = data;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated once and its two child views are stored as the view's tag;
            // recycled rows get them back from the tag instead of calling findViewById on every
            // bind.
            if (convertView == null) {
                // The context must be an Activity for this cast; the fragment passes
                // getActivity().
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                convertView = inflater.inflate(layoutResId, parent, false);
                holder = new OutSmsViewHolder();
                holder.icon = convertView.findViewById(R.id.out_image_view);
                holder.label = convertView.findViewById(R.id.out_text_view);
                convertView.setTag(holder);
            } else {
                holder = (OutSmsViewHolder) convertView.getTag();
            }

            // Icons are set for "out_on", "out_off" and "out_query", the same codes sendSmsCommand
            // turns into "on", "off" and "out ?".
            switch (items.get(position).subtitle) {
                case "out_on":
                    holder.icon.setImageResource(R.drawable.ic_out_on);
                    break;
                case "out_off":
                    holder.icon.setImageResource(R.drawable.ic_out_off);
                    break;
                case "out_query":
                    holder.icon.setImageResource(R.drawable.ic_sms_out_query);
                    break;
            }
            holder.label.setText(items.get(position).title);
            return convertView;
        }

        class OutSmsViewHolder {
            ImageView icon;
            TextView label;
        }
    }

    /**
     * Row adapter for home area buttons: QrInfoModel.value picks the icon and name is the label.
     * It also inflates output_list_item, which is why it uses the out_* view ids.
     */
    private class HomeSmsAdapter extends ArrayAdapter<QrInfoModel> {

        ArrayList<QrInfoModel> items;
        int layoutResId;
        Context context;
        HomeSmsViewHolder holder;

        HomeSmsAdapter(Context context, int layoutResourceId, ArrayList<QrInfoModel> data) {
            super(context, layoutResourceId, data);
            this.layoutResId = layoutResourceId;
            this.context = context;
            this.items = data;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                convertView = inflater.inflate(layoutResId, parent, false);
                holder = new HomeSmsViewHolder();
                holder.icon = convertView.findViewById(R.id.out_image_view);
                holder.label = convertView.findViewById(R.id.out_text_view);
                convertView.setTag(holder);
            } else {
                holder = (HomeSmsViewHolder) convertView.getTag();
            }

            // The same four codes that sendSmsCommand maps to "dis", "tot", "per" and "?".
            switch (items.get(position).value) {
                case "disarm":
                    holder.icon.setImageResource(R.drawable.ic_disarm_on);
                    break;
                case "arm_all":
                    holder.icon.setImageResource(R.drawable.ic_arm_all_on);
                    break;
                case "arm_perim":
                    holder.icon.setImageResource(R.drawable.ic_arm_perim_on);
                    break;
                case "area_query":
                    holder.icon.setImageResource(R.drawable.ic_sms_area_query);
                    break;
            }
            holder.label.setText(items.get(position).name);
            return convertView;
        }

        class HomeSmsViewHolder {
            ImageView icon;
            TextView label;
        }
    }

    /**
     * Every photo row shows the same camera icon; only TextHolder.text differs between rows.
     */
    private class PhotoButtonAdapter extends ArrayAdapter<TextHolder> {

        ArrayList<TextHolder> items;
        int layoutResId;
        Context context;
        PhotoViewHolder holder;

        PhotoButtonAdapter(Context context, int layoutResourceId, ArrayList<TextHolder> data) {
            super(context, layoutResourceId, data);
            this.layoutResId = layoutResourceId;
            this.context = context;
            this.items = data;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                convertView = inflater.inflate(layoutResId, parent, false);
                holder = new PhotoViewHolder();
                holder.icon = convertView.findViewById(R.id.out_image_view);
                holder.label = convertView.findViewById(R.id.out_text_view);
                convertView.setTag(holder);
            } else {
                holder = (PhotoViewHolder) convertView.getTag();
            }

            holder.icon.setImageResource(R.drawable.ic_sms_photo);
            holder.label.setText(items.get(position).text);
            return convertView;
        }

        class PhotoViewHolder {
            ImageView icon;
            TextView label;
        }
    }

    /**
     * Asks for confirmation, then removes the entry at ConnectTaskFragment.editIndex from the list for the
     * given type. editIndex was set by the long-click that opened the action dialog.
     */
    private void confirmDelete(final SmsType type) {
        // Yes removes the entry, saves the list and refreshes the views; No does nothing, and the
        // dialog closes on either button.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Holds the list size after removal and decides the empty view's
                        // visibility; stays 0 if the type matches no case.
                        int length = 0;

                        SharedPreferences.Editor editor = preferences.edit();
                        Gson f = new Gson();

                        switch (type) {
                            case HOME_SMS:
                                // editIndex is an int position from the long click, so remove(int)
                                // drops the entry by index, not by object.
                                ConnectTaskFragment.smsButtons.homeSmsButtons.remove(ConnectTaskFragment.editIndex);
                                length = ConnectTaskFragment.smsButtons.homeSmsButtons.size();
                                // The whole list is rewritten as one JSON array under the key
                                // onCreateView reads; deleting the second of three entries stores
                                // a two-element array.
                                editor.putString("HomeSmsButtonArray", f.toJson(ConnectTaskFragment.smsButtons.homeSmsButtons));
                                homeAdapter.notifyDataSetChanged();
                                break;

                            case OUT_SMS:
                                ConnectTaskFragment.smsButtons.outSmsButtons.remove(ConnectTaskFragment.editIndex);
                                length = ConnectTaskFragment.smsButtons.outSmsButtons.size();
                                editor.putString("OutSmsButtonArray", f.toJson(ConnectTaskFragment.smsButtons.outSmsButtons));
                                outAdapter.notifyDataSetChanged();
                                break;

                            case PHOTO_SMS:
                                ConnectTaskFragment.smsButtons.photoButtons.remove(ConnectTaskFragment.editIndex);
                                length = ConnectTaskFragment.smsButtons.photoButtons.size();
                                editor.putString("PhotoButtonArray", f.toJson(ConnectTaskFragment.smsButtons.photoButtons));
                                photoAdapter.notifyDataSetChanged();
                        }

                        // commit writes synchronously, so the stored list matches memory before
                        // the pager is refreshed.
                        editor.commit();

                        // The pager refresh rebuilds its pages (see getItemPosition); in addition,
                        // the current page's empty view is toggled directly from length.
                        pagerAdapter.notifyDataSetChanged();
                        TextView emptyView = pagerAdapter.getCurrentView().findViewById(android.R.id.empty);
                        if (length > 0) {
                            emptyView.setVisibility(View.GONE);
                        } else {
                            emptyView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.confirm_action_simple))
                .setPositiveButton(getString(R.string.confirm_action_yes), dialogClickListener)
                .setNegativeButton(getString(R.string.confirm_action_no), dialogClickListener)
                .show();
    }

    /** Add in the action bar does what the current tab's empty view does; the GSM tab has none. */
    void addButton() {
        // Clicking the empty view runs that page's add flow, which sets editIndex to -1 and calls
        // the listener.
        View emptyView = pagerAdapter.getCurrentView().findViewById(android.R.id.empty);
        if (emptyView != null) emptyView.performClick();
    }

    /**
     * Given to the tab strip. Its onPageSelected does nothing, so the page-change work lives in
     * the listener that onViewCreated adds to the ViewPager.
     */
    private class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {
        @Override
        public void onPageSelected(int position) {
        }
    }

    /**
     * Long-press menu. The positive button copies the selected entry into its ConnectTaskFragment slot and
     * asks the host to open the editor. The negative button goes to delete confirmation.
     */
    private void showItemActions(final SmsType type) {
        // Edit reads the entry at editIndex and leaves editIndex unchanged, so the later save
        // replaces it; Delete opens a second confirmation dialog.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        switch (type) {
                            case HOME_SMS:
                                // editIndex keeps the index, so the save methods replace this
                                // entry instead of appending.
                                ConnectTaskFragment.homeSmsButton = ConnectTaskFragment.smsButtons.homeSmsButtons.get(ConnectTaskFragment.editIndex);
                                listener.onSmsButtonAction(PageType.ADD_HOME_SMS_BUTTON, null);
                                break;
                            case OUT_SMS:
                                ConnectTaskFragment.outSmsButton = ConnectTaskFragment.smsButtons.outSmsButtons.get(ConnectTaskFragment.editIndex);
                                listener.onSmsButtonAction(PageType.ADD_OUT_SMS_BUTTON, null);
                                break;
                            case PHOTO_SMS:
                                ConnectTaskFragment.photoSmsButton = ConnectTaskFragment.smsButtons.photoButtons.get(ConnectTaskFragment.editIndex);
                                listener.onSmsButtonAction(PageType.ADD_PHOTO_BUTTON, null);
                                break;
                        }
                        break;

                    // Delete needs another confirmation, so editIndex must stay unchanged until
                    // confirmDelete's Yes runs.
                    case DialogInterface.BUTTON_NEGATIVE:
                        confirmDelete(type);
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.deviceAction))
                .setPositiveButton(getString(R.string.deviceEdit), dialogClickListener)
                .setNegativeButton(getString(R.string.deviceDelete), dialogClickListener)
                .show();
    }

    /**
     * Builds the SMS text for the row at position and opens it in the SMS app: an optional prefix,
     * a command word, then numbers separated by spaces. Example: model "Unica", label "u1", code
     * "1234" and a home item "arm_all" with tags "1" and "03" give "u1:1234 tot 1 3".
     */
    private void sendSmsCommand(SmsSendType type, int position) {
        itemClicked = false;

        // 144 is only the initial capacity; the builder grows for longer text.
        StringBuilder sb = new StringBuilder(144);
        String sub = "";

        // These device models expect the device label before the code
        if (ConnectTaskFragment.deviceModel.equals("Unica") ||
                ConnectTaskFragment.deviceModel.equals("Dogma") ||
                ConnectTaskFragment.deviceModel.equals("Icon") ||
                ConnectTaskFragment.deviceModel.equals("SELENE") ||
                ConnectTaskFragment.deviceModel.equals("VEGA/HUB")) {
            // sub always ends with a space; for any other model with code "1234" it is "1234 ".
            sub = deviceLabel + ":" + deviceCode + " ";
        } else {
            sub = deviceCode + " ";
        }

        switch (type) {
            case HOME_SEND:
                sb.append(sub);

                QrInfoModel homeItem = ConnectTaskFragment.smsButtons.homeSmsButtons.get(position);

                switch (homeItem.value) {
                    case "disarm":
                        sb.append("dis ");
                        break;
                    case "arm_all":
                        sb.append("tot ");
                        break;
                    case "arm_perim":
                        sb.append("per ");
                        break;
                    case "area_query":
                        sb.append("? ");
                        break;
                }

                // Each tag must parse as an int, or parseInt throws NumberFormatException; parsing
                // drops leading zeros. setLength then cuts the final space after the loop.
                if (homeItem.tags.size() > 0) {
                    for (CharSequence c : homeItem.tags) {
                        sb.append(Integer.parseInt(c.toString()));
                        sb.append(" ");
                    }
                    sb.setLength(sb.length() - 1);
                }
                break;

            case OUT_SEND:
                sb.append(sub);

                ValueHolder el = ConnectTaskFragment.smsButtons.outSmsButtons.get(position);

                // "out_query" appends "out ?" with no trailing space, and the check below never
                // adds numbers to it.
                switch (el.subtitle) {
                    case "out_on":
                        sb.append("on ");
                        break;
                    case "out_off":
                        sb.append("off ");
                        break;
                    case "out_query":
                        sb.append("out ?");
                        break;
                }

                // Example: outputs "2" and "5" on an "out_on" item with prefix "1234 " give "1234
                // on 2 5".
                if (!el.subtitle.equals("out_query") && el.items.size() > 0) {
                    for (CharSequence c : el.items) {
                        sb.append(Integer.parseInt(c.toString()));
                        sb.append(" ");
                    }
                    sb.setLength(sb.length() - 1);
                }
                break;

            case PHOTO_REQ:
                // Example: label "2" and hint "1" with prefix "1234 " give "1234 cam2 mail1".
                // Label and hint are appended exactly as stored.
                sb.append(sub);
                sb.append("cam");
                sb.append(ConnectTaskFragment.smsButtons.photoButtons.get(position).label);
                sb.append(" ");
                sb.append("mail");
                sb.append(ConnectTaskFragment.smsButtons.photoButtons.get(position).hint);
                break;

            case SIM:
                // The SIM query is sent without the device prefix.
                sb.append("INFO SIM");
                break;
        }

        // Every branch appends at least one character (sub ends in a space), so length - 1 is a
        // valid index here.
        char lastChar = sb.charAt(sb.length() - 1);

        // Drop a trailing separator
        if (lastChar == '/' || lastChar == ' ') {
            // Only one character is removed; "1234 dis " from a home item without tags becomes
            // "1234 dis".
            sb.deleteCharAt(sb.length() - 1);
        }

        launchSmsApp(sb.toString());
    }

    /**
     * Builds the Commands page: the empty view is shown or hidden by list size and acts as the add
     * button, rows send on tap and open the edit/delete dialog on long press.
     */
    private View createOutPage(ViewGroup container, LayoutInflater inflater) {
        View v = inflater.inflate(R.layout.outputs_sms_pager, container, false);

        TextView outEmptyView = v.findViewById(android.R.id.empty);
        if (ConnectTaskFragment.smsButtons.outSmsButtons.size() > 0) {
            outEmptyView.setVisibility(View.GONE);
        } else {
            outEmptyView.setVisibility(View.VISIBLE);
        }

        // addButton reaches this same listener by clicking the view programmatically.
        outEmptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // editIndex -1 marks a new entry. saveOutButton then appends instead of
                // replacing.
                ConnectTaskFragment.outSmsButton = new ValueHolder();
                ConnectTaskFragment.editIndex = -1;
                listener.onSmsButtonAction(PageType.ADD_OUT_SMS_BUTTON, null);
            }
        });

        // The adapter wraps the shared ConnectTaskFragment list itself, so changes made by the save and
        // delete methods show after notifyDataSetChanged.
        outAdapter = new OutSmsAdapter(getActivity(), R.layout.output_list_item, ConnectTaskFragment.smsButtons.outSmsButtons);
        ListView outListView = v.findViewById(R.id.listViewOutputSms);
        outListView.setAdapter(outAdapter);
        outListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // itemClicked is set here and cleared again as sendSmsCommand starts.
                itemClicked = true;
                sendSmsCommand(SmsSendType.OUT_SEND, position);
            }
        });
        outListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
                // editIndex must be set before the dialog opens, because both the edit path and
                // the delete path read it.
                ConnectTaskFragment.editIndex = position;
                showItemActions(SmsType.OUT_SMS);
                // Returning true consumes the long press, so no normal item click follows it.
                return true;
            }
        });
        return v;
    }

    private View createGsmPage(ViewGroup container, LayoutInflater inflater) {
        // The GSM page has a single query view and no list or empty view.
        View v = inflater.inflate(R.layout.gsm_sms_pager, container, false);

        TextView query = v.findViewById(R.id.smsGsmQuery);
        query.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is ignored for the SIM branch.
                sendSmsCommand(SmsSendType.SIM, 0);
            }
        });
        return v;
    }

    /**
     * Same structure as createOutPage for the home list; a new entry starts as an empty
     * QrInfoModel.
     */
    private View createHomePage(ViewGroup container, LayoutInflater inflater) {
        View v = inflater.inflate(R.layout.home_sms_pager, container, false);

        TextView homeEmptyView = v.findViewById(android.R.id.empty);
        if (ConnectTaskFragment.smsButtons.homeSmsButtons.size() > 0) {
            homeEmptyView.setVisibility(View.GONE);
        } else {
            homeEmptyView.setVisibility(View.VISIBLE);
        }

        homeEmptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConnectTaskFragment.homeSmsButton = new QrInfoModel();
                ConnectTaskFragment.editIndex = -1;
                listener.onSmsButtonAction(PageType.ADD_HOME_SMS_BUTTON, null);
            }
        });

        homeAdapter = new HomeSmsAdapter(getActivity(), R.layout.output_list_item, ConnectTaskFragment.smsButtons.homeSmsButtons);
        ListView homeListView = v.findViewById(R.id.listViewHomeSms);
        homeListView.setAdapter(homeAdapter);
        homeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                itemClicked = true;
                sendSmsCommand(SmsSendType.HOME_SEND, position);
            }
        });
        homeListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
                ConnectTaskFragment.editIndex = position;
                showItemActions(SmsType.HOME_SMS);
                return true;
            }
        });
        return v;
    }

    /**
     * Same structure for the photo list; a new entry starts as an empty TextHolder.
     */
    private View createPhotoPage(ViewGroup container, LayoutInflater inflater) {
        View v = inflater.inflate(R.layout.photo_sms_pager, container, false);

        TextView phoneEmptyView = v.findViewById(android.R.id.empty);
        if (ConnectTaskFragment.smsButtons.photoButtons.size() > 0) {
            phoneEmptyView.setVisibility(View.GONE);
        } else {
            phoneEmptyView.setVisibility(View.VISIBLE);
        }

        phoneEmptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConnectTaskFragment.photoSmsButton = new TextHolder();
                ConnectTaskFragment.editIndex = -1;
                listener.onSmsButtonAction(PageType.ADD_PHOTO_BUTTON, null);
            }
        });

        photoAdapter = new PhotoButtonAdapter(getActivity(), R.layout.output_list_item, ConnectTaskFragment.smsButtons.photoButtons);
        ListView photoListView = v.findViewById(R.id.listViewPhotoSms);
        photoListView.setAdapter(photoAdapter);
        photoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                itemClicked = true;
                sendSmsCommand(SmsSendType.PHOTO_REQ, position);
            }
        });
        photoListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
                ConnectTaskFragment.editIndex = position;
                showItemActions(SmsType.PHOTO_SMS);
                return true;
            }
        });

        return v;
    }

    /**
     * Opens an ACTION_VIEW on an "sms:" URI so the SMS app shows the message prefilled from
     * sms_body; this code itself sends nothing. Phone "12345" gives "sms:12345".
     */
    private void launchSmsApp(String smsBody) {
        Uri uri = Uri.parse("sms:" + phoneNumber);
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        it.putExtra("sms_body", smsBody);
        // startActivity throws ActivityNotFoundException when no installed app handles the intent.
        startActivity(it);
    }

    public boolean isItemClicked() {
        return itemClicked;
    }

    public void setItemClicked(boolean clicked) {
        itemClicked = clicked;
    }

    /**
     * Called by the host after editing. editIndex -1 appends, any other value replaces the entry
     * at that index.
     */
    public void saveHomeButton() {
        // Example: editIndex 2 replaces the third entry, while -1 on a three-entry list appends a
        // fourth. The list keeps a reference to the homeSmsButton object itself.
        if (ConnectTaskFragment.editIndex == -1) {
            ConnectTaskFragment.smsButtons.homeSmsButtons.add(ConnectTaskFragment.homeSmsButton);
        } else {
            ConnectTaskFragment.smsButtons.homeSmsButtons.set(ConnectTaskFragment.editIndex, ConnectTaskFragment.homeSmsButton);
        }

        // Preferences are reopened from idCurrDevice, so the write goes to the file of the device
        // that is current at save time.
        String prefName = "device_data_" + ConnectTaskFragment.idCurrDevice;
        preferences = getActivity().getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        Gson f = new Gson();
        editor.putString("HomeSmsButtonArray", f.toJson(ConnectTaskFragment.smsButtons.homeSmsButtons));
        editor.commit();

        // The adapter is null if its page was never built; the saved list then shows when the page
        // is next created.
        if (homeAdapter != null) {
            homeAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Same append-or-replace rule as saveHomeButton, for output buttons stored under
     * "OutSmsButtonArray".
     */
    public void saveOutButton() {
        if (ConnectTaskFragment.editIndex == -1) {
            ConnectTaskFragment.smsButtons.outSmsButtons.add(ConnectTaskFragment.outSmsButton);
        } else {
            ConnectTaskFragment.smsButtons.outSmsButtons.set(ConnectTaskFragment.editIndex, ConnectTaskFragment.outSmsButton);
        }

        String prefName = "device_data_" + ConnectTaskFragment.idCurrDevice;
        preferences = getActivity().getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        Gson f = new Gson();
        editor.putString("OutSmsButtonArray", f.toJson(ConnectTaskFragment.smsButtons.outSmsButtons));
        editor.commit();

        if (outAdapter != null) {
            outAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Same append-or-replace rule as saveHomeButton, for photo buttons stored under
     * "PhotoButtonArray".
     */
    public void savePhotoButton() {
        if (ConnectTaskFragment.editIndex == -1) {
            ConnectTaskFragment.smsButtons.photoButtons.add(ConnectTaskFragment.photoSmsButton);
        } else {
            ConnectTaskFragment.smsButtons.photoButtons.set(ConnectTaskFragment.editIndex, ConnectTaskFragment.photoSmsButton);
        }

        String prefName = "device_data_" + ConnectTaskFragment.idCurrDevice;
        preferences = getActivity().getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        Gson f = new Gson();
        editor.putString("PhotoButtonArray", f.toJson(ConnectTaskFragment.smsButtons.photoButtons));
        editor.commit();

        if (photoAdapter != null) {
            photoAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only an Activity context is cast; a failed cast is rethrown with the activity's string
        // form in the message.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                listener = (OnSmsEventListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement OnHomeSmsEventListener");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Same per-device file name as the save methods, so loading and saving use one store.
        String prefName = "device_data_" + ConnectTaskFragment.idCurrDevice;
        preferences = getActivity().getSharedPreferences(prefName, Context.MODE_PRIVATE);

        // Lists are loaded from storage only on a fresh start. After recreation the lists already
        // in ConnectTaskFragment are kept.
        if (savedInstanceState == null) {
            // Each key is read only if present, so a missing key keeps the list already held in
            // ConnectTaskFragment.
            if (preferences.contains("PhotoButtonArray")) {
                String photoArray = preferences.getString("PhotoButtonArray", null);
                Gson f = new Gson();
                TextHolder[] temp = f.fromJson(photoArray, TextHolder[].class);
                List<TextHolder> list = Arrays.asList(temp);
                // Arrays.asList is fixed-size, so its contents are copied into an ArrayList that
                // the save and delete methods can add to, set and remove from.
                ConnectTaskFragment.smsButtons.photoButtons = new ArrayList<TextHolder>(list);
            }

            if (preferences.contains("OutSmsButtonArray")) {
                String outArray = preferences.getString("OutSmsButtonArray", null);
                Gson f = new Gson();
                ValueHolder[] temp = f.fromJson(outArray, ValueHolder[].class);
                List<ValueHolder> list = Arrays.asList(temp);
                ConnectTaskFragment.smsButtons.outSmsButtons = new ArrayList<ValueHolder>(list);
            }

            if (preferences.contains("HomeSmsButtonArray")) {
                String homeArray = preferences.getString("HomeSmsButtonArray", null);
                Gson f = new Gson();
                QrInfoModel[] temp = f.fromJson(homeArray, QrInfoModel[].class);
                List<QrInfoModel> list = Arrays.asList(temp);
                ConnectTaskFragment.smsButtons.homeSmsButtons = new ArrayList<QrInfoModel>(list);
            }
        }

        // The key comes from a string resource; a missing number gives "".
        phoneNumber = preferences.getString(getActivity().getString(R.string.keyPhoneNumber), "");
        deviceLabel = ConnectTaskFragment.deviceUsers.get(ConnectTaskFragment.idCurrDevice);
        deviceCode = ConnectTaskFragment.devicePasswords.get(ConnectTaskFragment.idCurrDevice);
        // Clears the tap flag left over from any previous use of the view.
        itemClicked = false;

        // Only the container is inflated here; the pages and tabs are wired in onViewCreated,
        // after the lists above are loaded.
        return inflater.inflate(R.layout.home_sms_fragment, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks the home SMS screen as the current page in ConnectTaskFragment.
        ConnectTaskFragment.appState = PageType.HOME_SMS;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing extra is saved, but the non-null bundle on recreation still makes onCreateView
        // keep the in-memory lists.
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        viewPager = v.findViewById(R.id.viewpager_sms);
        pagerAdapter = new SmsPagerAdapter();

        viewPager.setAdapter(pagerAdapter);
        // Opens on the Home page, position 0.
        viewPager.setCurrentItem(0);

        SlidingTabLayout tabLayout = v.findViewById(R.id.sliding_tabs_sms);
        // The tab strip takes its titles from getPageTitle.
        tabLayout.setViewPager(viewPager);
        tabLayout.setOnPageChangeListener(new PageChangeListener());

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
                // The same five models that get the label prefix in sendSmsCommand; for any other
                // model gsmTabSelected keeps its last value.
                if (ConnectTaskFragment.deviceModel.equals("Unica") ||
                        ConnectTaskFragment.deviceModel.equals("Dogma") ||
                        ConnectTaskFragment.deviceModel.equals("Icon") ||
                        ConnectTaskFragment.deviceModel.equals("SELENE") ||
                        ConnectTaskFragment.deviceModel.equals("VEGA/HUB")) {
                    gsmTabSelected = position == 3;
                }

                // Asks the activity to rebuild its options menu after every page change, once
                // gsmTabSelected has been updated.
                getActivity().supportInvalidateOptionsMenu();
            }
        });
    }
}
