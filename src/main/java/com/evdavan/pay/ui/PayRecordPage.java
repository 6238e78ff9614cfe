/*
 * Shows the user's order records as a paged list with ten records per page, starting from the
 * record list held by PaySdk. The previous, next and jump-to-page controls show a page that
 * records already holds, or else start a PageLoadTask that fetches it through OrderClient. All of
 * these paths share the current page inside records, plus lastPage, pageCount and the loading
 * flag. Each path ends in updatePageControls, which recomputes the page indicator and which
 * buttons are enabled. PayRecordAdapter always renders only the records of the current page.
 */
package com.evdavan.pay.ui;

import android.app.Dialog;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evdavan.pay.PaySdk;
import com.evdavan.pay.annotation.ViewId;
import com.evdavan.pay.api.OrderClient;
import com.evdavan.pay.bean.BaseResult;
import com.evdavan.pay.bean.PayRecord;
import com.evdavan.pay.bean.PayRecordList;
import com.evdavan.pay.util.DensityUtil;
import com.evdavan.pay.util.NetworkUtil;
import com.evdavan.pay.util.ToastUtil;
import com.evdavan.pay.util.ViewInjector;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 订单信息
 */

public class PayRecordPage extends BasePaymentFragment {
    @ViewId(id = "payrecord", type = "id")
    ListView        recordList;
    /**
     * Record list obtained from PaySdk. Its current page decides what the adapter shows, and every
     * page control reads and changes it.
     */
    PayRecordList   records;
    PayRecordAdapter    adapter;
    @ViewId(id = "last_page_layout", type = "id")
    private View    prevPageLayout;
    @ViewId(id = "select_page_layout", type = "id")
    private View    selectPageLayout;
    @ViewId(id = "select_page_view", type = "id")
    private TextView pageIndicator;
    @ViewId(id = "next_page_layout", type = "id")
    private View    nextPageLayout;
    /**
     * Page that was current before the latest navigation attempt. handleResult restores it when a
     * server load returns no records.
     */
    int             lastPage;
    /**
     * Total number of pages. It is 0 when there are no records.
     */
    int             pageCount;
    /**
     * Set while a PageLoadTask is running. The previous and next handlers refuse to navigate while
     * it is set.
     */
    boolean         loading;

    @Override
    protected void readArguments() {
        // Pages are counted as ceil(count / 10). For example, 25 records give (25-1)/10+1 = 3
        // pages, and 10 records give exactly 1 page.
        records = PaySdk.getInstance().getPayRecordList();
        // When the list is missing, pageCount stays 0 and updatePageControls later disables all
        // three controls.
        if (records != null) {
            records.setCurrentPage(1);
            pageCount = records.getCount()>0? ((records.getCount()-1)/10+1):0;
        }
        rebuildContentOnConfigChange();
    }

    @Override
    protected void initViews() {
        titleView.setText("我的订单");
    }

    @Override
    protected View createContentView() {
        contentLayout.removeAllViews();
        // inflate(..., true) already attaches the layout to contentLayout, so the method returns
        // null rather than the inflated view. Injection must happen before the listeners below
        // dereference the bound fields.
        ViewInjector.inject(this, activity.getLayoutInflater().inflate(getLayoutId("pay_record"), contentLayout, true));

        // setup list view adapter
        adapter = new PayRecordAdapter();
        recordList.setAdapter(adapter);

        prevPageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loading) {
                    ToastUtil.show(context, "正在请求数据，请稍候...");
                    return;
                }
                // Saved before any change, so that a failed or empty server load can roll the
                // current page back to it.
                lastPage = records.getCurrentPage();
                // if previous page is cached, load the previous page
                if (records.getPagePayRecord(records.getCurrentPage() - 1) != null) {
                    records.setCurrentPage(records.getCurrentPage() - 1);
                    adapter.notifyDataSetChanged();
                    recordList.setSelection(0);
                    updatePageControls();
                }
                // load data from server
                else {
                    if (NetworkUtil.getInstance(context).isNetworkAvailable()) {
                        // Direction 1 marks a backward load. With no network the click does
                        // nothing and shows no message.
                        new PageLoadTask(records.getCurrentPage() - 1, 1).execute();
                    }
                }
            }
        });
        nextPageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loading) {
                    ToastUtil.show(context, "正在请求数据，请稍候...");
                    return;
                }
                lastPage = records.getCurrentPage();
                // if next page is cached, load the next page
                if (records.getPagePayRecord(records.getCurrentPage() + 1) != null) {
                    records.setCurrentPage(records.getCurrentPage()+1);
                    adapter.notifyDataSetChanged();
                    recordList.setSelection(0);
                    updatePageControls();
                }
                // load data from server
                else {
                    if (NetworkUtil.getInstance(context).isNetworkAvailable()) {
                        // Direction 0 marks a forward load. The jump dialog uses the same value.
                        new PageLoadTask(records.getCurrentPage()+1, 0).execute();
                    }
                }
            }
        });
        selectPageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(context, getStyleId("PayDialog"));
                final View view = activity.getLayoutInflater().inflate(getLayoutId("pay_dialog_page_select"), null);
                final PageJumpHolder holder = new PageJumpHolder();
                ViewInjector.inject(holder, view);
                dialog.setContentView(view);
                dialog.setCanceledOnTouchOutside(false);
                Window window = dialog.getWindow();
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.width = DensityUtil.dipToPx(context, 300);
                window.setAttributes(lp);
                holder.confirmButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The keyboard is hidden while the dialog window still has a token.
                        inputMethodManager.hideSoftInputFromWindow(dialog.getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        lastPage = records.getCurrentPage();
                        try {
                            // Empty or non-numeric input throws NumberFormatException and shows a
                            // "please enter a number" toast, and the dialog stays open.
                            int page = Integer.parseInt(holder.pageInput.getText().toString());
                            // Only pages 1 to pageCount are accepted. With pageCount 3, an input
                            // of 4 or 0 keeps the dialog open and asks for a valid page number.
                            if (page > 0 && page <= pageCount) {
                                dialog.dismiss();
                                // load cached page
                                if (records.getPagePayRecord(page) != null) {
                                    records.setCurrentPage(page);
                                    adapter.notifyDataSetChanged();
                                    updatePageControls();
                                }
                                // load data from server
                                else if (NetworkUtil.getInstance(context).getNetworkType() == -1) {
                                    ToastUtil.show(context, "请检查网络连接！");
                                } else {
                                    new PageLoadTask(page, 0).execute();
                                }
                            } else {
                                ToastUtil.show(context, "请输入正确的页数！");
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            ToastUtil.show(context, "请输入数字！");
                        }
                    }
                });
                holder.cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        inputMethodManager.hideSoftInputFromWindow(dialog.getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });
        updatePageControls();
        return null;
    }

    final void updatePageControls() {
        if (records != null) {
            // The indicator reads "current/total". For example, current page 1 of 3 disables the
            // previous control and enables the next one. With pageCount 0 both controls end up
            // disabled.
            pageIndicator.setText(records.getCurrentPage()+"/"+pageCount);
            if (records.getCurrentPage() > 1) {
                prevPageLayout.setEnabled(true);
            } else {
                prevPageLayout.setEnabled(false);
            }
            if (records.getCurrentPage() < pageCount) {
                nextPageLayout.setEnabled(true);
            } else {
                nextPageLayout.setEnabled(false);
            }
        } else {
            // Without records the page controls are disabled and the indicator shows page 0.
            pageIndicator.setText("0/"+pageCount);
            prevPageLayout.setEnabled(false);
            nextPageLayout.setEnabled(false);
            selectPageLayout.setEnabled(false);
        }
    }

    /**
     * 我的订单项列表
     */
    final class PayRecordAdapter extends BaseAdapter {
        public int getCount() {
            // Counts only the current page's records, so each page switch needs
            // notifyDataSetChanged to refresh the rows.
            return records == null ? 0 : records.getCurrentPagePayRecord().size();
        }

        public Object getItem(int position) {
            return records.getCurrentPagePayRecord().get(position);
        }

        public long getItemId(int position) {
            // Uses the position within the current page as the id, so ids repeat across pages.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A recycled row is reused only if it carries a ViewHolder tag. Otherwise a fresh row
            // is inflated and bound.
            if (convertView == null || convertView.getTag() == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(getResourceId("pay_item_payrecord", "layout"), null);
                ViewInjector.inject(holder, convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Odd positions get a light background and even ones are transparent, which gives
            // alternating row shading.
            if (position % 2 != 0) {
                convertView.setBackgroundColor(Color.parseColor("#FCFCFC"));
            } else {
                convertView.setBackgroundColor(Color.TRANSPARENT);
            }

            PayRecord record = records.getCurrentPagePayRecord().get(position);
            holder.orderNumView.setText(String.format("订单编号：%s", record.getOrderNo()));
            holder.makeTimeView.setText(String.format("下单时间：%s", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(record.getMakeOrderTime()))));
            // The price is stored in hundredths. For example, 1999 is shown as ￥19.99 in red
            // through an HTML font tag.
            holder.priceView.setText(Html.fromHtml(String.format("<font color = '#dc0403'>\uffe5%.2f</font>", (double)(record.getPrice()) / 100)));
            // Shows the pay time if it is positive, otherwise the callback time if that is
            // positive, otherwise "无". Both times are treated as epoch milliseconds.
            holder.payTimeView.setText(String.format("支付时间：%s", record.getPayTime() > 0? new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(record.getPayTime())) : (record.getCallbackTime() > 0? new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(record.getCallbackTime())) : "无") ));
            // The payment method row appears only for statuses above zero. A pay type matching no
            // case leaves the label with an empty method name.
            if (record.getPayStatus() > 0) {
                holder.payTypeView.setVisibility(View.VISIBLE);
                String payTypeName = "";
                switch(record.getPayType()) {
                    case PayRecord.PAY_TYPE_UNICOM_PAY:
                        payTypeName = "联通支付";
                        break;
                    case PayRecord.PAY_TYPE_ALIPAY:
                        payTypeName = "支付宝";
                        break;
                    case PayRecord.PAY_TYPE_EVDAVAN:
                        payTypeName = "星云币余额";
                        break;
                    case 703:
                        payTypeName = "电信手机充值卡";
                        break;
                    case 702:
                        payTypeName = "联通手机充值卡";
                        break;
                    case PayRecord.PAY_TYPE_TOP_UP_CARD_MOBILE:
                        payTypeName = "移动手机充值卡";
                        break;
                }
                holder.payTypeView.setText("支付方式：" + payTypeName);
            } else {
                holder.payTypeView.setVisibility(View.GONE);
            }
            // Any status value not listed here is shown the same way as not paid: red "未支付".
            switch(record.getPayStatus()) {
                case PayRecord.PAY_STATUS_NOT_PAY:
                    holder.statusView.setText("未支付");
                    holder.statusView.setTextColor(0xffdc0403);
                    break;
                case PayRecord.PAY_STATUS_PAY_SUCCESS:
                    holder.statusView.setText("支付成功");
                    holder.statusView.setTextColor(0xff0f66b7);
                    break;
                case PayRecord.PAY_STATUS_TOP_UP_SUCCESS:
                    holder.statusView.setText("星云币充值成功");
                    holder.statusView.setTextColor(0xff0f66b7);
                    break;
                case PayRecord.PAY_STATUS_PAY_ABNORMAL:
                    holder.statusView.setText("实际支付金额不足");
                    holder.statusView.setTextColor(0xffdc0403);
                    break;
                default:
                    holder.statusView.setText("未支付");
                    holder.statusView.setTextColor(0xffdc0403);
                    break;
            }
            return convertView;
        }

        /**
         * Holds the six text views of one record row. It is attached as the row's tag so recycled
         * rows skip the view lookups.
         */
        final class ViewHolder {
            @ViewId(id = "order_num", type = "id")
            private TextView orderNumView;

            @ViewId(id = "make_order_time", type = "id")
            private TextView makeTimeView;

            @ViewId(id = "order_price", type = "id")
            private TextView priceView;

            @ViewId(id = "pay_type", type = "id")
            private TextView payTypeView;

            @ViewId(id = "pay_status", type = "id")
            private  TextView  statusView;

            @ViewId(id = "payment_time", type = "id")
            private TextView payTimeView;
        }
    }

    /**
     * Views of the page-jump dialog, bound by ViewInjector from the inflated dialog layout.
     */
    final class PageJumpHolder {
        @ViewId(id = "page_num", type = "id")
        EditText    pageInput;
        @ViewId(id = "confirm", type = "id")
        private TextView  confirmButton;
        @ViewId(id = "cancel", type = "id")
        private TextView  cancelButton;
    }

    final class PageLoadTask extends ResultAsyncTask {
        private int targetPage;
        private int direction;

        /**
         * Sets loading as soon as the task is constructed, before execute runs, so a second click
         * cannot start an overlapping load.
         */
        public PageLoadTask(int targetPage, int direction) {
            super(context, "", false);
            loading = true;
            this.targetPage = targetPage;
            this.direction = direction;
        }

        @Override
        protected  void  onSuccess(final BaseResult<?> result) {
            // Success and failure share one path. Either way the controls are refreshed and
            // loading is cleared.
            handleResult(result);
        }

        @Override
        protected void onFailure(BaseResult<?> result) {
            handleResult(result);
        }

        @Override
        protected  void showResultMessage(BaseResult<?> result) {
            // Replaces the base result message with a fixed "request failed, please retry later"
            // toast.
            ToastUtil.show(context, "请求失败，请稍后重试！");
        }

        private void handleResult(BaseResult<?> result) {
            // A null or empty result list counts as no page. A non-null result is expected to be
            // an ArrayList of records.
            if (result.getResult() != null && !((ArrayList)result.getResult()).isEmpty()) {
                // setCurrentPagePayRecord takes no page number, so the target page is made current
                // first and the fetched list is then stored for it.
                records.setCurrentPage(targetPage);
                records.setCurrentPagePayRecord((ArrayList)result.getResult());
                adapter.notifyDataSetChanged();
                recordList.setSelection(0);
            } else {
                // Both directions restore the same lastPage, so a failed load leaves the user on
                // the page they started from.
                switch (direction) {
                    case 0: // next page
                        records.setCurrentPage(lastPage);
                        break;
                    case 1: // prev page
                        records.setCurrentPage(lastPage);
                        break;
                }
            }
            updatePageControls();
            // Cleared last, after the controls are updated, so navigation is re-enabled only once
            // the page state is consistent.
            loading = false;
        }

        @Override
        protected BaseResult<?> doInBackground(Object[] params) {
            // Requests exactly one page, targetPage, and returns the client's result unchanged to
            // the success or failure handler.
            return new OrderClient(context).getPayRecords(targetPage);
        }
    }
}
