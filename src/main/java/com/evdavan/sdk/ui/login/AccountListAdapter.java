/*
 * Backs a list view with locally stored accounts, showing each one's nick, a platform icon picked
 * by its platform code, and a delete button. Tapping delete opens a confirmation dialog. On
 * confirm, a PLATFORM_TEMP account is hidden by clearing the "is_temp_account_show" preference,
 * and any other account is deleted from the database by user id. The account is then removed from
 * the list, the view refreshed and the removal listener told. The adapter keeps the caller's list
 * reference and removes from it in place, so the caller's list shrinks too. setRemovedListener
 * must be called before a delete can be confirmed, because the confirm handler calls the listener
 * without a null check.
 */
package com.evdavan.sdk.ui.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.db.DatabaseManager;
import com.evdavan.sdk.util2.ResourceUtils;
import com.evdavan.sdk.util.AppPreferences;

import java.util.List;

/**
 * The AccountListAdapter class lists the locally stored accounts and lets the
 * user remove them.
 * 
 */
public final class AccountListAdapter extends BaseAdapter {

    /**
     * Created once in the constructor from the given context and reused for every row that has to
     * be inflated.
     */
    private LayoutInflater inflater;
    Context context;
    List<Account> accounts;
    AccountRemovedListener removedListener;

    public AccountListAdapter(Context context, List<Account> accounts) {
        this.context = context;
        this.accounts = accounts;
        this.inflater = LayoutInflater.from(this.context);
    }

    public final void setRemovedListener(AccountRemovedListener listener) {
        this.removedListener = listener;
    }

    /**
     * Replaces the list reference outright and asks the attached view to redraw.
     */
    public final void setAccounts(List<Account> accounts) {
        this.accounts = accounts;
        notifyDataSetChanged();
    }

    @Override
    public final int getCount() {
        // A null list counts as empty, so the view shows no rows instead of failing on size().
        return (this.accounts == null || this.accounts.size() == 0) ? 0 : this.accounts.size();
    }

    @Override
    public final Object getItem(int position) {
        return this.accounts.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // The row position is the id, so ids shift down by one for every row after a removed
        // account.
        return position;
    }

    @Override
    public final View getView(final int position, View convertView, ViewGroup parent) {
        // The view holder pattern: a fresh row is inflated and its child views are looked up by
        // resource name once, then cached in the row's tag. A recycled row reads the cached holder
        // back and skips those lookups.
        AccountViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(
                    ResourceUtils.getResourceId(this.context, "lib_item_myaccount", "layout"), null);
            holder = new AccountViewHolder();
            holder.itemLayout = (RelativeLayout) convertView.findViewById(ResourceUtils.getResourceId(
                    this.context, "lib_account_item", "id"));
            holder.nameView = (TextView) convertView.findViewById(ResourceUtils.getResourceId(this.context,
                    "lib_name", "id"));
            holder.deleteButton = (ImageView) convertView.findViewById(ResourceUtils.getResourceId(
                    this.context, "lib_delete", "id"));
            holder.platformIcon = (ImageView) convertView.findViewById(ResourceUtils.getResourceId(
                    this.context, "lib_platform_tip", "id"));
            convertView.setTag(holder);
        } else {
            holder = (AccountViewHolder) convertView.getTag();
        }
        // Rows are rebound on every call, so the nick always comes from the account at the current
        // position, even in a recycled view.
        holder.nameView.setText(this.accounts.get(position).getNick());

        // PLATFORM_TEMP (temporary account) and PLATFORM_173 share one icon. Platforms that are none
        // of the Account.PLATFORM_* codes set no icon.
        switch (this.accounts.get(position).getPlatform()) {
            case Account.PLATFORM_TEMP:
            case Account.PLATFORM_173:
                holder.platformIcon.setImageResource(ResourceUtils.getResourceId(this.context,
                        "lib_platform_tip_173", "drawable"));
                break;
            case Account.PLATFORM_QQ:
                holder.platformIcon.setImageResource(ResourceUtils.getResourceId(this.context,
                        "lib_platform_tip_qq", "drawable"));
                break;
            case Account.PLATFORM_SINA:
                holder.platformIcon.setImageResource(ResourceUtils.getResourceId(this.context,
                        "lib_platform_tip_sina", "drawable"));
                break;
            case Account.PLATFORM_PWRD:
                holder.platformIcon.setImageResource(ResourceUtils.getResourceId(this.context,
                        "lib_platform_tip_pwrd", "drawable"));
                break;
        }

        // The listener is set again on every bind so that it captures this call's position. A
        // recycled row therefore never deletes the account it showed before.
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("提示")
                        .setMessage("确认将 " + accounts.get(position).getNick() + "从本地记录中删除？")
                        .setPositiveButton("确认", new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // The account is read from the list again when confirm is pressed,
                                // at the position captured when the row was bound.
                                Account account = accounts.get(position);

                                // The temporary account is not stored in the database
                                if (account.getPlatform() == Account.PLATFORM_TEMP) {
                                    AppPreferences.saveBoolean(context, "is_temp_account_show",
                                            false);
                                } else {
                                    DatabaseManager.getInstance(context).deleteAccount(account.getUserId());
                                }
                                // Removal from the list comes after the stored copy is gone, and
                                // notifyDataSetChanged then rebinds every row, so each delete
                                // listener captures its new position.
                                accounts.remove(position);
                                notifyDataSetChanged();

                                // The listener receives the removed account after storage, list
                                // and view have all been updated.
                                removedListener.onAccountRemoved(account);

                                dialog.dismiss();
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                // The dialog is built on the adapter's context, so that context must be able to
                // host a dialog, such as an activity.
                builder.create().show();
            }
        });

        return convertView;
    }

    /**
     * <p>
     * The AccountViewHolder class holds the views of one account row
     */
    static final class AccountViewHolder {
        RelativeLayout itemLayout;
        TextView nameView;
        ImageView platformIcon;
        ImageView deleteButton;
    }

    /**
     * <p>
     * The AccountRemovedListener class is notified after an account has been
     * removed from the list
     */
    public static interface AccountRemovedListener {
        /**
         * Called once per confirmed delete, after the account is gone from storage and from the
         * list.
         */
        void onAccountRemoved(Account account);
    }
}
