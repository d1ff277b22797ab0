/*
 * Lets the user start a remote-assistance connection, either by typing or picking a number or by
 * tapping a row in a list of past clients. A CursorLoader over CChelperContent.USER_URI, sorted
 * newest contact first, feeds onLoadComplete. On an empty result it shows the first container;
 * otherwise it shows the second container with the swipe list and refills the id list used for
 * status requests. Typed input goes through requestClient and row taps through ButtonListener, and
 * both end in requestConnect, which hands id, zalnolio id, phone and name to the host callbacks.
 * The "contact" preference puts contact picking behind a one-time dialog, and picked numbers come
 * back through onActivityResult.
 */
package com.evvotec.cchelper.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnolio.cchelper.sdk.RemoteAssistanceManager;
import com.zalnolio.cchelper.sdk.utils.SharedPreferencesUtils;
import com.evvotec.cchelper.R;
import com.evvotec.cchelper.activity.IntroductionActivity;
import com.evvotec.cchelper.contentprovider.CChelperContent;
import com.evvotec.cchelper.swipemenulistview.SwipeMenu;
import com.evvotec.cchelper.swipemenulistview.SwipeMenuCreator;
import com.evvotec.cchelper.swipemenulistview.SwipeMenuItem;
import com.evvotec.cchelper.swipemenulistview.SwipeMenuListView;
import com.evvotec.cchelper.utils.UserUtils;

import java.util.ArrayList;

public class ProviderWaitFragment extends Fragment implements
        Loader.OnLoadCompleteListener<Cursor> {
    /**
     * Host-supplied receiver for connect and logout; while it is null, requestConnect and logout
     * do nothing.
     */
    private ProviderWaitFragmentCallbacks mCallbacks;
    /**
     * Exactly one of the two containers is visible at a time: the first when the user table is
     * empty, the second when it has rows.
     */
    private View mFirstContainer;
    private View mSecondContainer;
    private Button mHelpButton;
    private EditText mInputNumber;
    private SwipeMenuListView mListView;
    /**
     * Created once per view in initLoader and set to null in onDestroyView, so each new view gets
     * its own loader.
     */
    private CursorLoader mLoader;
    /**
     * Built on the first non-empty load; later loads only swap its cursor.
     */
    private UserCursorAdapter mAdapter;
    private EditText mAddInputNumber;
    private Button mAddButton;
    private Dialog readContactDialog;
    private Button mFindContact;
    private Button mFindContact1;
    /**
     * Zalnolio ids from the latest non-empty load, in cursor order, so index 0 is the newest;
     * rebuilt by initQuerydata and read by requestStatus.
     */
    private ArrayList<String> list = new ArrayList<String>();

    /**
     * The loader is stopped, unregistered, reset and dropped, and the adapter is dropped too. The
     * next onCreateView then builds a fresh loader and adapter bound to the new list view.
     */
    @Override
    public void onDestroyView() {
        if (mLoader != null) {
            if (mLoader.isStarted()) {
                mLoader.stopLoading();
            }
            if (this != null) {
                try {
                    // Unregistering keeps a load that finishes later from reaching onLoadComplete
                    // after the views are gone; any exception is swallowed so teardown still
                    // reaches reset and super.
                    mLoader.unregisterListener(this);
                } catch (Exception e) {
                }
            }
            mLoader.reset();
        }
        mLoader = null;
        mAdapter = null;
        mInputNumber.clearFocus();
        mAddInputNumber.clearFocus();
        super.onDestroyView();
    }

    /**
     * Replaces the callbacks only when a different object is passed; passing null clears them.
     */
    public void setProviderWaitFragmentCallbacks(
            ProviderWaitFragmentCallbacks callbacks) {
        if (mCallbacks != callbacks) {
            mCallbacks = callbacks;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.d("dongxt", "onCreateView wait fragment");
        View view = inflater.inflate(R.layout.fragment_provider_wait, null);
        // init must run before initLoader, because onLoadComplete uses the list view and
        // containers that init looks up.
        init(view);
        initLoader();
        // Without this, onCreateOptionsMenu is not called and the logout and function items never
        // appear.
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.choice_menu, menu);
    }

    /**
     * Every item id, handled or not, returns true and so is reported as consumed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (R.id.logout == id) {
            logout();
        }
        if (R.id.function == id) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), IntroductionActivity.class);
            startActivity(intent);
        }
        return true;
    }

    private void logout() {
        if (mCallbacks != null) {
            mCallbacks.onLogout();
        }
    }

    private void init(View view) {
        if (view != null) {
            mFirstContainer = view.findViewById(R.id.cc_first_container);
            mSecondContainer = view.findViewById(R.id.cc_second_container);
            mListView = (SwipeMenuListView) view.findViewById(R.id.listview);

            String zalnolioId = SharedPreferencesUtils
                    .getZalnolioId(getActivity());
            // The stored id is Base64-decoded with default flags and shown in both labels with the
            // same formatted string.
            String zalnolioId1 = new String(Base64.decode(zalnolioId, Base64.DEFAULT));
            TextView tv = (TextView) view.findViewById(R.id.zalnolioId);
            tv.setText(String.format(getString(R.string.zalnolio_id),
                    zalnolioId1));
            TextView tv1 = (TextView) view.findViewById(R.id.zalnolioId1);
            tv1.setText(String.format(getString(R.string.zalnolio_id),
                    zalnolioId1));

            mInputNumber = (EditText) view
                    .findViewById(R.id.cc_input_mobile_number);
            mAddInputNumber = (EditText) view.findViewById(R.id.cc_input_new_number);
            mFindContact = (Button) view.findViewById(R.id.find_contact);
            mFindContact1 = (Button) view.findViewById(R.id.find_contact1);
            mHelpButton = (Button) view.findViewById(R.id.cc_login_btn);
            mAddButton = (Button) view.findViewById(R.id.cc_help_btn);
            // Reads the first input field, passes it through UserUtils.extractNumbers and hands
            // the result to requestClient.
            mHelpButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String clientId = UserUtils.extractNumbers(mInputNumber
                            .getText().toString());
                    requestClient(clientId);
                }
            });
            // Same flow as the help button, but reads the second input field.
            mAddButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String clientId = UserUtils.extractNumbers(mAddInputNumber
                            .getText().toString());
                    requestClient(clientId);
                }
            });
            // Until the "contact" flag is true a tap only shows the permission dialog; once it is
            // set, the contact picker opens directly with request code 1, which onActivityResult
            // handles.
            mFindContact.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!UserUtils.getBoolean(getActivity(), "contact", false)) {
                        showReadContactDialog();
                    } else {
                        Intent intent = new Intent(
                                Intent.ACTION_PICK,
                                ContactsContract.Contacts.CONTENT_URI);
                        startActivityForResult(intent, 1);
                    }
                }
            });
            mFindContact1.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!UserUtils.getBoolean(getActivity(), "contact", false)) {
                        showReadContactDialog();
                    } else {
                        Intent intent = new Intent(
                                Intent.ACTION_PICK,
                                ContactsContract.Contacts.CONTENT_URI);
                        startActivityForResult(intent, 1);
                    }
                }
            });
        }
    }

    /*
     * 请求连接对方
     */
    private void requestClient(String clientId) {
        // A null or empty id shows a toast and sends no request.
        if (TextUtils.isEmpty(clientId)) {
            Toast.makeText(getActivity(), R.string.cc_please_input_number,
                    Toast.LENGTH_LONG).show();
        } else {
            clientId = clientId.trim();
            // A stored record found by this id takes precedence over how the id was classified
            // below.
            UserUtils.ClientInfo clientInfo = UserUtils.getClientInfoById(getActivity(),
                    clientId);
            String name = "";// 联系人名字
            String phone = "";
            String zalnolioId = "";
            // An 11-character id is treated as a phone number and anything else as a zalnolio id.
            // A stored client record overrides both values with its own.
            if (clientId.length() == 11) {
                phone = clientId;
            } else {
                zalnolioId = clientId;
            }
            if (clientInfo != null) {
                // With a stored record, the contact name is looked up by the record's phone number
                // rather than by the typed id.
                name = UserUtils.getContactNameByNumber(getActivity(),
                        clientInfo.phoneNumber);
                phone = clientInfo.phoneNumber;
                zalnolioId = clientInfo.zalnolioId;
            } else {
                Log.e("max", "name" + name);
                name = UserUtils.getContactNameByNumber(getActivity(), clientId);
            }
            // The phone is saved before the callback runs; when a non-phone id has no stored
            // record, an empty string is saved.
            UserUtils.putString(getActivity(), "phone", phone);
            // The id passed on is always the trimmed input, even when a stored record supplied the
            // phone and zalnolio id.
            requestConnect(clientId, zalnolioId, phone, name);
        }
    }

    /*
     * 执行连接请求动作
     */
    private void requestConnect(String id, String zalnolioId, String phone,
            String name) {
        if (mCallbacks != null) {
            mCallbacks.onRequest(id, zalnolioId, phone, name);
        }
    }

    private void showFirstContainer() {
        // INVISIBLE keeps the hidden container's layout space.
        mFirstContainer.setVisibility(View.VISIBLE);
        mSecondContainer.setVisibility(View.INVISIBLE);
    }

    private void showSecondContainer() {
        mFirstContainer.setVisibility(View.INVISIBLE);
        mSecondContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1, the contact picker, is handled; when data is null nothing is read.
        switch (requestCode) {
        case 1:
            ContentResolver contentResolver = getActivity()
                    .getContentResolver();
            if (data != null) {
                Uri contactData = data.getData();
                // managedQuery leaves the cursor's lifecycle to the activity, so only the phone
                // cursor is closed here.
                Cursor cursor = getActivity().managedQuery(contactData, null,
                        null, null, null);
                cursor.moveToFirst();
                String username = cursor.getString(cursor
                        .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                String contactId = cursor.getString(cursor
                        .getColumnIndex(ContactsContract.Contacts._ID));
                // Phone rows are filtered by the picked contact's _ID.
                Cursor phone = contentResolver.query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId,
                        null, null);
                // Each non-empty number overwrites both fields, so the contact's last phone row
                // wins; a contact with a mobile row then a work row ends with the work number in
                // both fields.
                while (phone.moveToNext()) {
                    String usernumber = phone
                            .getString(phone
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    if (usernumber != null && !usernumber.equals("")) {
                        mInputNumber.setText(usernumber);
                        // Puts the text cursor at the end of the inserted number.
                        mInputNumber.setSelection(mInputNumber.getText()
                                .length());
                        mAddInputNumber.setText(usernumber);
                        mAddInputNumber.setSelection(mAddInputNumber.getText()
                                .length());
                    }
                }
                phone.close();
            }

            break;

        default:
            break;
        }
    }

    private void showReadContactDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(
                getActivity().getResources().getString(R.string.read_contact))
                .setTitle(
                        getActivity().getResources().getString(
                                R.string.warning_title))
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // OK opens the picker and sets the "contact" flag, so later taps
                                // skip this dialog; cancel leaves the flag false and the dialog
                                // reappears next time.
                                Intent intent = new Intent(Intent.ACTION_PICK,
                                        ContactsContract.Contacts.CONTENT_URI);
                                startActivityForResult(intent, 1);
                                UserUtils.setBoolean(getActivity(), "contact",
                                        true);
                            }
                        })
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                            }
                        });
        readContactDialog = builder.create();
        readContactDialog.show();
    }

    public interface ProviderWaitFragmentCallbacks {
        /**
         * id is the value the user entered or tapped; zalnolioId and phone may be empty strings
         * when unknown.
         */
        public void onRequest(String id, String zalnolioId, String phone,
                String name);

        public void onLogout();
    }

    private void initLoader() {
        if (mLoader == null) {
            // _id is in the projection because CursorAdapter requires that column and the delete
            // action reads it.
            String[] projection = { "_id", "zalnolio_id",
                    "phone_number" };
            String sortOrder = "contact_time DESC";
            mLoader = new CursorLoader(getActivity(),
                    CChelperContent.USER_URI, projection, null, null, sortOrder);
            // The loader is registered and started directly with id 1001 rather than through a
            // LoaderManager, so this fragment stops and resets it itself in onDestroyView.
            mLoader.registerListener(1001, this);
            mLoader.startLoading();
        }
    }

    private void initListView(SwipeMenuListView listView) {
        // Each row gets a single delete item, 90 dp wide, so index 0 in the click listener is that
        // item.
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem deleteItem = new SwipeMenuItem(getActivity());
                deleteItem.setBackground(new ColorDrawable(Color.rgb(249, 63,
                        37)));
                deleteItem.setWidth(dp2px(90));
                deleteItem.setIcon(R.drawable.ic_delete);
                menu.addMenuItem(deleteItem);
            }
        };

        mListView.setMenuCreator(creator);

        // listener item click event
        mListView
                .setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(int position,
                            SwipeMenu menu, int index) {
                        switch (index) {
                        case 0:
                            // The adapter's cursor is moved to the swiped row so its _id can be
                            // read; the row is removed from the provider by that id.
                            Cursor cursor = mAdapter.getCursor();
                            cursor.moveToPosition(position);
                            String id = cursor.getString(cursor
                                    .getColumnIndexOrThrow("_id"));
                            deleteUser(id);
                            break;
                        }
                        // false : close the menu; true : not close the menu
                        return false;
                    }
                });

        // set on item click listener
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Delegates a row tap to that row's request button; the child index is relative to
                // the first visible row, so position 7 with first visible position 5 uses child 2.
                mListView.getChildAt(position - mListView.getFirstVisiblePosition())
                        .findViewById(R.id.listitem_request_btn).callOnClick();
            }
        });
    }

    private void deleteUser(String id) {
        ContentResolver contentResolver = getActivity().getContentResolver();
        String where = "_id=?";
        try {
            // Failures are printed and swallowed, leaving the row and the UI unchanged.
            contentResolver.delete(CChelperContent.USER_URI, where,
                    new String[] { id });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private int dp2px(int dp) {
        // Converts using the display density; for 90 dp at density 2.0 this returns 180, and the
        // cast truncates any fraction.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }

    /**
     * Binds user rows to client_list_item views, with a ViewHolder in each view's tag so bindView
     * skips the findViewById calls.
     */
    private class UserCursorAdapter extends CursorAdapter {
        private LayoutInflater mInflater;

        public UserCursorAdapter(Context context, Cursor c) {
            super(context, c, FLAG_REGISTER_CONTENT_OBSERVER);
            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            if (view != null) {
                ViewHolder vh = (ViewHolder) view.getTag();
                String name = null;
                String phoneNumber = cursor.getString(cursor
                        .getColumnIndexOrThrow("phone_number"));
                boolean isReadContact = UserUtils.getBoolean(getActivity(),
                        "contact", false);
                // Contact names are looked up only after the user has accepted the contact dialog;
                // otherwise, or when no name is found, the phone number is shown as the name.
                if (isReadContact) {
                    name = UserUtils.getContactNameByNumber(getActivity(),
                            phoneNumber);
                    UserUtils.getContactPhotoByNumber(getActivity(),
                            phoneNumber);
                }
                String zalnolioId = cursor.getString(cursor
                        .getColumnIndexOrThrow("zalnolio_id"));
                if (TextUtils.isEmpty(name)) {
                    name = phoneNumber;
                }

                vh.nameTv.setText(name);
                vh.phoneTv.setText(phoneNumber);
                vh.zalnolioIdTv.setText(zalnolioId);
                // A new listener per bind captures this row's values, so a recycled view always
                // connects with the row it currently shows.
                vh.button.setOnClickListener(new ButtonListener(name,
                        phoneNumber, zalnolioId));
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            ViewHolder vh = new ViewHolder();
            View view = mInflater.inflate(R.layout.client_list_item, parent,
                    false);
            vh.nameTv = (TextView) view.findViewById(R.id.listitem_name);
            vh.phoneTv = (TextView) view.findViewById(R.id.listitem_phone);
            vh.zalnolioIdTv = (TextView) view
                    .findViewById(R.id.listitem_zalnolioId);
            vh.button = (Button) view.findViewById(R.id.listitem_request_btn);
            // bindView reads this tag back, so every view it gets must come from newView.
            view.setTag(vh);
            return view;
        }

        private class ViewHolder {
            public Button button;
            public TextView phoneTv;
            public TextView nameTv;
            public TextView zalnolioIdTv;
        }

        private class ButtonListener implements View.OnClickListener {
            private String name;
            private String phone;
            private String zalnolioId;

            public ButtonListener(String name, String phone, String zalnolioId) {
                this.name = name;
                this.phone = phone;
                this.zalnolioId = zalnolioId;
            }

            @Override
            public void onClick(View v) {
                // Status is requested from the last loaded id list before connecting; the zalnolio
                // id is passed as both id and zalnolio id, and the phone is saved after the
                // callback.
                requestStatus();
                requestConnect(zalnolioId, zalnolioId, phone, name);
                UserUtils.putString(getActivity(), "phone", phone);
            }
        }
    }

    @Override
    public void onLoadComplete(Loader<Cursor> loader, Cursor data) {
        Log.d("dongxt", "onLoadComplete");
        // A null, closed or empty cursor shows the first container and leaves the id list as it
        // was.
        if (data != null && !data.isClosed() && data.getCount() != 0) {
            showSecondContainer();
            if (mAdapter == null) {
                // On the first non-empty load the adapter is attached and the swipe menu and click
                // listeners are set up once; later loads only swap the cursor.
                mAdapter = new UserCursorAdapter(getActivity(), data);
                mListView.setAdapter(mAdapter);
                initListView(mListView);
            } else {
                mAdapter.swapCursor(data);
            }
            initQuerydata(data);
        } else {
            showFirstContainer();
        }
    }

    /**
     * Rebuilds the id list from the whole cursor. Because the loader sorts by contact_time DESC,
     * and the walk starts before the first row, list.get(0) is the most recently contacted id.
     */
    private synchronized void initQuerydata(Cursor cursor) {
        list.clear();
        // setAdapter has read the first row's id, so the walk starts before the first row again
        cursor.moveToPosition(-1);
        // 将其全部取出来，之后请求一下状态
        while (cursor.moveToNext()) {
            // Rows with a null zalnolio_id add null to the list.
            String cutecommid = cursor.getString(cursor
                    .getColumnIndexOrThrow("zalnolio_id"));
            Log.d("dxt", "initQuerydata cutecommid = "+cutecommid);
            list.add(cutecommid);
        }
    }
    private void requestStatus () {
        // With an empty list nothing is requested; otherwise the newest id gets a single request
        // and the whole list a multi request, so for [a, b, c] a is requested alone and again
        // inside [a, b, c].
        if(null != list && list.size() > 0){
            //单个请求状态
            RemoteAssistanceManager.getInstance()
                    .requestStatusBySingleIdMaster(list.get(0));
            RemoteAssistanceManager.getInstance()
                    .requestStatusByMultiIdMaster(list);
        }
    }
}
