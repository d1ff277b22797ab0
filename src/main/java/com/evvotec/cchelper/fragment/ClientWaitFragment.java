/*
 * Lets the user ask for remote assistance by typing a number, picking a phone contact, or tapping
 * a saved provider row, and hands each request to the host through ClientWaitFragmentCallbacks. A
 * CursorLoader over the saved providers decides which of two containers is shown: the first when
 * there are no rows, the second with a swipe-to-delete list when there are rows. Both containers
 * hold the same input, contact and ask controls, and a contact pick fills both inputs. Every
 * non-empty load also rebuilds the list of zalnolio ids that a row's request button sends for a
 * status request. Requests reach the host only after a callback has been set.
 */
package com.evvotec.cchelper.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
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
import com.evvotec.cchelper.CircleImageView;
import com.evvotec.cchelper.R;
import com.evvotec.cchelper.activity.IntroductionActivity;
import com.evvotec.cchelper.contentprovider.CChelperContent;
import com.evvotec.cchelper.swipemenulistview.SwipeMenu;
import com.evvotec.cchelper.swipemenulistview.SwipeMenuCreator;
import com.evvotec.cchelper.swipemenulistview.SwipeMenuItem;
import com.evvotec.cchelper.swipemenulistview.SwipeMenuListView;
import com.evvotec.cchelper.utils.UserUtils;

import java.util.ArrayList;

/**
 * Fragment to request remote assistance from a provider.
 */
public class ClientWaitFragment extends Fragment
        implements Loader.OnLoadCompleteListener<Cursor> {

    public interface ClientWaitFragmentCallbacks {
        /**
         * This is called when the support button is clicked. you can start
         * support request by this call back.
         *
         * @param providerId the number or zalnolio id that was requested.
         * @param providerZalnolioId the zalnolio id the provider specify.
         * @param providerPhoneNumber the number the provider specify.
         * @param providerName the name the provider specify.
         */
        void onRequestProvider(String providerId, String providerZalnolioId,
                String providerPhoneNumber, String providerName);

        /**
         * This is called when the logout button is clicked.
         */
        void onLogout();
    }

    /**
     * Links the contact picker started by both find-contact buttons and by the permission dialog
     * to the matching case in onActivityResult.
     */
    private static final int FIND_CONTACT_REQUESTCODE = 1;

    /*
     * first container
     */

    private View mFirstContainer;

    /**
     * These are the controls of the first container, shown while no providers are saved. Their
     * twins with the suffix 1 sit in the second container.
     */
    private EditText mPhoneNumberEt;

    private Button mFindContact;

    private Button mAskButton;

    /*
     * second container
     */

    private View mSecondContainer;

    /**
     * These are the second container's copies of the input and buttons, wired identically in init.
     */
    private EditText mPhoneNumberEt1;

    private Button mFindContact1;

    private Button mAskButton1;

    /*
     *  callback
     */
    private ClientWaitFragmentCallbacks mCallbacks;

    /*
     * list view
     */

    private SwipeMenuListView mListView;

    /**
     * Created on the first non-empty load and set to null in onDestroyView, so each new view gets
     * a new adapter bound to its own list view.
     */
    private ProviderCursorAdapter mAdapter;

    /**
     * Non-null from initLoader until onDestroyView, and that null check stops initLoader from
     * creating a second loader for the same view.
     */
    private CursorLoader mLoader;

    /**
     * The field holds only the most recent dialog; a new one is built on every
     * showReadContactDialog call.
     */
    private Dialog readContactDialog;

    /**
     * zalnolio ids of the saved providers
     * ids come from the provider cursor in "contact_time DESC" order, so index 0 is the most
     * recently contacted provider. The list is rebuilt on every load.
     */
    private ArrayList<String> list=new ArrayList<String>();

    /**
     * Replaces any earlier callback. With null, the ask, row and logout actions do nothing visible
     * to the host.
     */
    public void setClientWaitFragmentCallbacks(ClientWaitFragmentCallbacks back) {
        if (mCallbacks != back) {
            mCallbacks = back;
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The layout is inflated without a parent, which is why InflateParams is suppressed.
        // Fragment attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_client_wait, null);
        // init must run before initLoader, because a load result calls showFirstContainer or
        // showSecondContainer and uses mListView, which init assigns.
        init(view);
        initLoader();
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onDestroyView() {
        // The loader is stopped, unregistered and reset before the view goes away, so no later
        // result reaches the destroyed views. Setting mLoader to null then lets the next
        // onCreateView build a fresh loader.
        if (mLoader != null) {
            if (mLoader.isStarted()) {
                mLoader.stopLoading();
            }
            if (this != null) {
                // Any exception from unregistering is swallowed so that reset still runs.
                try {
                    mLoader.unregisterListener(this);
                } catch (Exception e) {

                }
            }
            mLoader.reset();
        }
        mLoader = null;
        mAdapter = null;
        mPhoneNumberEt.clearFocus();
        mPhoneNumberEt1.clearFocus();
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.choice_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The two ids are checked independently, and true is returned for every item, so the
        // selection is consumed even for ids handled nowhere here.
        int id = item.getItemId();

        if (id == R.id.logout) {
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

            // The stored id is Base64; it is decoded and turned into a string with the platform
            // default charset before it is shown.
            String strcutecommId = SharedPreferencesUtils
                    .getZalnolioId(getActivity());
            // 解码
            strcutecommId = new String(Base64.decode(strcutecommId,
                    Base64.DEFAULT));

            TextView zalnolioIdTv = (TextView) view
                    .findViewById(R.id.zalnolioId);
            // The same formatted text is set in both containers, so the id is visible whichever
            // container is shown.
            zalnolioIdTv.setText(String.format(
                    getString(R.string.zalnolio_id), strcutecommId));

            TextView zalnolioIdTv1 = (TextView) view
                    .findViewById(R.id.zalnolioId1);
            zalnolioIdTv1.setText(String.format(
                    getString(R.string.zalnolio_id), strcutecommId));

            /*
             * first
             */
            mPhoneNumberEt = (EditText) view
                    .findViewById(R.id.cc_input_mobile_number);

            mAskButton = (Button) view.findViewById(R.id.cc_ask_btn);

            /*
             * second
             */
            mPhoneNumberEt1 = (EditText) view
                    .findViewById(R.id.cc_input_mobile_number1);

            mAskButton1 = (Button) view.findViewById(R.id.cc_ask_btn1);

            mFindContact = (Button) view.findViewById(R.id.find_contact);
            mFindContact1 = (Button) view.findViewById(R.id.find_contact1);

            mAskButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // The typed text goes through UserUtils.extractNumbers before requestProvider
                    // decides whether it is a phone number or an id.
                    String number = mPhoneNumberEt.getText().toString();
                    number = UserUtils.extractNumbers(number);

                    requestProvider(number);
                }
            });

            mAskButton1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    String number = mPhoneNumberEt1.getText().toString();
                    number = UserUtils.extractNumbers(number);

                    requestProvider(number);
                }
            });

            mFindContact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The "contact" preference starts false, so the first click shows the
                    // explanation dialog instead of the picker. Once OK has been pressed there,
                    // later clicks open the picker directly.
                    boolean contact = UserUtils.getBoolean(getActivity(),
                            "contact", false);
                    if (!contact) {
                        showReadContactDialog();
                    } else {
                        Intent intent = new Intent(Intent.ACTION_PICK,
                                ContactsContract.Contacts.CONTENT_URI);
                        ClientWaitFragment.this.startActivityForResult(intent,
                                FIND_CONTACT_REQUESTCODE);
                    }
                }
            });

            mFindContact1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean contact = UserUtils.getBoolean(getActivity(),
                            "contact", false);
                    if (!contact) {
                        showReadContactDialog();
                    } else {
                        Intent intent = new Intent(Intent.ACTION_PICK,
                                ContactsContract.Contacts.CONTENT_URI);
                        ClientWaitFragment.this.startActivityForResult(intent,
                                FIND_CONTACT_REQUESTCODE);
                    }
                }
            });

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String username = null, usernumber = null;

        // Only the request code and the presence of data are checked; resultCode is not examined.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case FIND_CONTACT_REQUESTCODE:

            // 获得 ContentResolver
            ContentResolver contentResolver = getActivity()
                    .getContentResolver();
            // When the picker returns no intent, nothing is read and both inputs keep their text.
            if (null != data) {
                Uri contactData = data.getData();
                // The picked contact's row supplies the contact _id, which selects that contact's
                // phone rows below.
                Cursor cursor = getActivity().managedQuery(contactData, null,
                        null, null, null);
                cursor.moveToFirst();
                // 获得姓名和号码
                username = cursor.getString(cursor
                        .getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                String id = cursor.getString(cursor
                        .getColumnIndex(ContactsContract.Contacts._ID));

                // The contact id is joined directly into the selection, so only rows whose
                // CONTACT_ID equals the picked contact are returned.
                Cursor phone = contentResolver.query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID
                                + " = "
                                + id,
                        null,
                        null);

                // Each non-empty number overwrites both inputs, so the last one wins. For example,
                // a contact with a mobile number and then a work number leaves the work number in
                // both fields.
                while (phone.moveToNext()) {
                    usernumber = phone
                            .getString(phone
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    if (usernumber != null && !usernumber.equals("")) {
                        mPhoneNumberEt.setText(usernumber);
                        mPhoneNumberEt.setSelection(mPhoneNumberEt.
                                getText().length());
                        mPhoneNumberEt1.setText(usernumber);
                        mPhoneNumberEt1.setSelection(mPhoneNumberEt.
                                getText().length());
                    }
                }
                phone.close();

            }
            break;

        default:
            break;
        }
    }

    /**
     * 读取通讯录弹窗
     */
    private void showReadContactDialog() {

        // Cancelable, so back or an outside touch dismisses it like the cancel button, leaving the
        // flag unset.
        AlertDialog.Builder builder = new AlertDialog.Builder(
                getActivity());
        builder.setMessage(
                getActivity().getResources().getString(R.string.read_contact))
                .setTitle(getActivity().getResources()
                        .getString(R.string.warning_title))
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent(Intent.ACTION_PICK,
                                        ContactsContract.Contacts.CONTENT_URI);
                                ClientWaitFragment.this.startActivityForResult(
                                        intent, FIND_CONTACT_REQUESTCODE);
                                // The flag is set right after the picker is launched, which makes
                                // later find-contact clicks skip this dialog and bindView start
                                // reading contact names and photos.
                                UserUtils.setBoolean(getActivity(), "contact",
                                        true);

                            }
                        })
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {

                            }
                        });
        readContactDialog = builder.create();// 创建对话框
        readContactDialog.show();// 显示对话框
    }

    /**
     * INVISIBLE keeps the hidden container's layout space, and only one of the two containers is
     * visible at a time.
     */
    private void showFirstContainer() {
        mFirstContainer.setVisibility(View.VISIBLE);
        mSecondContainer.setVisibility(View.INVISIBLE);
    }

    private void showSecondContainer() {
        mFirstContainer.setVisibility(View.INVISIBLE);
        mSecondContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Empty input shows a toast and sends no request. An input of exactly 11 characters is taken
     * as a phone number and any other length as a zalnolio id. For example, 11 digits fill
     * phoneNumber, while 9 digits fill zalnolioId.
     */
    private void requestProvider(String number) {

        if (TextUtils.isEmpty(number)) { // if not input.
            Toast.makeText(getActivity(), R.string.cc_please_input_number,
                    Toast.LENGTH_LONG)
                    .show();
        } else {
            number = number.trim();

            // A saved provider matching the input overrides the length-based guess below. For
            // example, a 9-digit input that matches a saved provider gets both its stored phone
            // number and its stored zalnolio id, and the name is looked up by that stored phone
            // number.
            UserUtils.ProviderInfo info = UserUtils.getProviderInfoById(
                    getActivity(), number);

            String phoneNumber = "";
            String zalnolioId = "";

            if (number.length() == 11) {
                phoneNumber = number;
            } else {
                zalnolioId = number;
            }

            String name;

            if (info != null) {
                name = UserUtils.getContactNameByNumber(getActivity(),
                        info.phoneNumber);
                phoneNumber = info.phoneNumber;
                zalnolioId = info.zalnolioId;
            } else {
                name = UserUtils.getContactNameByNumber(getActivity(), number);
            }

            // The cleaned input itself goes out as providerId, and the "phone" preference is
            // written only when a callback is present.
            if (mCallbacks != null) {
                mCallbacks.onRequestProvider(number, zalnolioId, phoneNumber,
                        name);
                UserUtils.putString(getActivity(), "phone", phoneNumber);
            }
        }
    }

    /********************
     * ListView
     ********************/

    private void initLoader() {
        // Created once per view (onDestroyView drops it). The projected columns are the ones
        // read by the adapter and initQuerydata.
        if (mLoader == null) {
            String[] projection = {
                    "_id",
                    "zalnolio_id",
                    "phone_number"
            };

            // Newest contacts come first, so index 0 of list is the most recently contacted
            // provider that requestStatus singles out.
            String sortOrder = "contact_time DESC";

            mLoader = new CursorLoader(getActivity(),
                    CChelperContent.PROVIDER_URI,
                    projection, null,
                    null, sortOrder);

            // The listener is registered before startLoading so the first result reaches
            // onLoadComplete; the loader hands a result only to a registered listener.
            // onDestroyView unregisters it.
            mLoader.registerListener(1000, this);

            mLoader.startLoading();
        }
    }

    /**
     * Runs only once per adapter, right after the first non-empty load attaches the adapter.
     */
    private void initListView(SwipeMenuListView listView) {
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem deleteItem = new SwipeMenuItem(getActivity());
                // A single red delete item, 90 dp wide, converted to pixels for the current
                // screen.
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F,
                        0x25)));
                deleteItem.setWidth(dp2px(90));
                deleteItem.setIcon(R.drawable.ic_delete);
                menu.addMenuItem(deleteItem);
            }
        };

        mListView.setMenuCreator(creator);

        mListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu,
                    int index) {
                // Index 0 is the only menu item. The adapter's cursor is moved to the swiped row
                // to read that row's _id for the delete.
                switch (index) {
                case 0:
                    Cursor cursor = mAdapter.getCursor();
                    cursor.moveToPosition(position);
                    String _id = cursor.getString(cursor
                            .getColumnIndexOrThrow("_id"));
                    deleteProvider(_id);
                    break;
                }
                return false;
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // child views only cover the visible rows
                mListView.getChildAt(position - mListView.getFirstVisiblePosition())
                        .findViewById(R.id.listitem_request_btn).callOnClick();
            }
        });
    }

    /**
     * Deletes the provider row by _id through the content resolver. Any exception is printed and
     * not rethrown, so a failed delete leaves the list unchanged.
     */
    private void deleteProvider(String id) {
        ContentResolver cr = getActivity().getContentResolver();
        String where = "_id=?";

        try {
            cr.delete(CChelperContent.PROVIDER_URI, where,
                    new String[] { id });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The result is truncated by the cast. For example, 90 dp at density 2.0 gives 180 px, and at
     * density 1.5 gives 135 px.
     */
    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, getResources().getDisplayMetrics());
    }

    private class ProviderCursorAdapter extends CursorAdapter {
        private LayoutInflater mInflater;

        public ProviderCursorAdapter(Context context, Cursor c) {
            // With this flag the adapter observes content changes on the cursor it holds.
            super(context, c, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            if (view != null) {
                // The tag is the ViewHolder set in newView, so bindView must only receive views
                // created by newView.
                ViewHolder vh = (ViewHolder) view.getTag();

                String phone = cursor.getString(
                        cursor.getColumnIndexOrThrow("phone_number")); // phone number.
                String name = null; // contact name.
                Bitmap bitmap = null;

                // Contact names and photos are looked up only after the contact dialog has been
                // accepted. Otherwise the name stays null, the row shows the phone number as its
                // name, and the photo is null.
                boolean isReadContact = UserUtils.getBoolean(getActivity(), "contact",
                        false);
                if (isReadContact) {
                    name = UserUtils.getContactNameByNumber(getActivity(),
                            phone);
                    bitmap = UserUtils
                            .getContactPhotoByNumber(getActivity(), phone);

                }

                String zalnolioId = cursor.getString(cursor
                        .getColumnIndexOrThrow("zalnolio_id")); // cute comm id.

                if (TextUtils.isEmpty(name)) {
                    name = phone;
                }

                vh.nameTv.setText(name);
                vh.phoneTv.setText(phone);
                vh.zalnolioIdTv.setText(zalnolioId);
                vh.mCircleImageView.setImageBitmap(bitmap);

                // A new listener is attached on every bind, so a recycled row always requests the
                // values of the row it currently shows.
                vh.button.setOnClickListener(new ButtonListener(name, phone,
                        zalnolioId));
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            ViewHolder vh = new ViewHolder();

            View view = mInflater.inflate(R.layout.provider_list_item, parent,
                    false);

            vh.nameTv = (TextView) view.findViewById(R.id.listitem_name);
            vh.phoneTv = (TextView) view.findViewById(R.id.listitem_phone);
            vh.zalnolioIdTv = (TextView) view
                    .findViewById(R.id.listitem_zalnolioId);
            vh.button = (Button) view.findViewById(R.id.listitem_request_btn);
            vh.mCircleImageView= (CircleImageView) view.findViewById(R.id.listitem_photo);

            // Storing the holder lets bindView reach the child views without searching for them
            // again.
            view.setTag(vh);

            return view;
        }

        private class ViewHolder {
            public TextView nameTv; // 名字

            public TextView phoneTv; // 电话

            public TextView zalnolioIdTv; // zalnolio ID

            public Button button; // 请求按钮

            public CircleImageView mCircleImageView; // 头像
        }

        /**
         * Captures one row's name, phone and id at bind time, so a click uses those values even
         * after the cursor has moved.
         */
        private class ButtonListener implements View.OnClickListener {
            private String name;

            private String phone;

            private String zalnolioId;

            public ButtonListener(String name, String phone, String zalnolioId) {
                this.name = name;
                this.phone = phone;
                this.zalnolioId = zalnolioId;
            }

            /**
             * Status is requested before the request callback. The zalnolio id is passed as both
             * providerId and providerZalnolioId, and "phone" is stored only when a callback is
             * set.
             */
            @Override
            public void onClick(View arg0) {
                requestStatus();
                if (mCallbacks != null) {
                    mCallbacks.onRequestProvider(zalnolioId, zalnolioId, phone,
                            name);
                    UserUtils.putString(getActivity(), "phone", phone);
                }
            }
        }

    }

    /*******************
     * Loader Callback
     *******************/

    @Override
    public void onLoadComplete(Loader<Cursor> loader, Cursor data) {
        // A null, closed or empty result shows the first container and leaves list as it was.
        if (data == null || data.isClosed() || data.getCount() == 0) {
            showFirstContainer();
        } else {
            showSecondContainer();

            // The first non-empty load creates the adapter and the swipe menu. Later loads only
            // swap the cursor into the existing adapter.
            if (mAdapter == null) {
                mAdapter = new ProviderCursorAdapter(getActivity(), data);
                mListView.setAdapter(mAdapter);
                initListView(mListView);
            } else {
                mAdapter.swapCursor(data);
            }

            // Runs after the cursor is bound, so list always matches the rows just loaded.
            initQuerydata(data);
        }
    }

    /**
     * Collects the zalnolio ids of the loaded providers.
     */
    private synchronized void initQuerydata(Cursor data) {
        list.clear();
        // setAdapter has read the first row's id, so the walk starts before the first row again
        data.moveToPosition(-1);
        // Every row adds its id in cursor order, so list follows the sort order and can hold
        // duplicates.
        while (data.moveToNext())
        {
            String cutecommid = data.getString(data.getColumnIndexOrThrow("zalnolio_id"));
            Log.d("dxt", "initQuerydata cutecommid = "+cutecommid);
            list.add(cutecommid);

        }
    }
    /**
     * Requests the status of the collected zalnolio ids.
     */
    private void requestStatus(){
        // An empty list sends nothing. Otherwise the first id is requested alone and then the
        // whole list is requested. For example, with [a, b, c], a is requested singly and then [a,
        // b, c].
        if (list!=null && list.size()>0){
            RemoteAssistanceManager.getInstance().requestStatusBySingleIdControlled(list.get(0));
            RemoteAssistanceManager.getInstance().requestStatusByMultiIdControlled(list);
        }
    }

}
