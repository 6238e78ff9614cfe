/*
 * Defines one payment record plus integer codes for its status and type. Gson fills the annotated
 * fields, with @SerializedName mapping JSON keys such as appOrder and amount onto differently
 * named fields. writeToParcel and CREATOR copy all thirteen fields in one fixed order, and
 * Serializable lets records travel inside PayRecordList.
 */
package com.evdavan.pay.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One payment record, filled from JSON by Gson and passed between components as a Parcelable, or
 * serialized within a PayRecordList.
 */
public class PayRecord implements Parcelable, Serializable {

	//支付状态
	public static final int PAY_STATUS_NOT_PAY = 0;
	/**
	 * Status codes are not contiguous, 0 to 3 beside 702 and 703, so they must be compared as
	 * exact values.
	 */
	public static final int PAY_STATUS_PAY_SUCCESS = 1;
	public static final int PAY_STATUS_TOP_UP_SUCCESS = 2;
	public static final int PAY_STATUS_PAY_ABNORMAL = 3;
	public static final int PAY_STATUS_PAY_ABNORMAL_UNICOM = 702;
	public static final int PAY_STATUS_PAY_ABNORMAL_TELECOM = 703;

	//支付类型
	public static final int PAY_TYPE_EVDAVAN = 1;
	public static final int PAY_TYPE_UNICOM_PAY = 2;
	/**
	 * Type codes are likewise scattered (1, 2, 6, 701) and match only by exact value.
	 */
	public static final int PAY_TYPE_TOP_UP_CARD_MOBILE = 701;
	public static final int PAY_TYPE_ALIPAY = 6;

	@Expose
	@SerializedName("appOrder")
	private String orderNo;
	/**
	 * JSON keys missing from the response leave the long and int fields at 0 and orderNo or
	 * description at null.
	 */
	@Expose
	@SerializedName("createTime")
	private long makeOrderTime;
	@Expose
	@SerializedName("chargeTime")
	private long payTime;
	@Expose
	@SerializedName("callbackTime")
	private long callbackTime;
	@Expose
	@SerializedName("amount")
	private int price;
	@Expose
	private String description;
	@Expose
	private int platform;
	@Expose
	private int callType;
	@Expose
	private int payType;
	@Expose
	private int payStatus;
	@Expose
	private int chargeStatus;
	@Expose
	private int userId;
	@Expose
	private int appId;

	@Override
	public int describeContents() {

		// Returning 0 declares that the parcel holds no file descriptors.
		return 0;
	}

	public int getAppId() {
		return appId;
	}

	public int getCallType() {
		return callType;
	}

	public long getCallbackTime() {
		return callbackTime;
	}

	public int getChargeStatus() {
		return chargeStatus;
	}

	public String getDescription() {
		return description;
	}

	public long getMakeOrderTime() {
		return makeOrderTime;
	}

	public String getOrderNo() {
		return orderNo;
	}

	public int getPayStatus() {
		return payStatus;
	}

	public long getPayTime() {
		return payTime;
	}

	public int getPayType() {
		return payType;
	}

	public int getPlatform() {
		return platform;
	}

	public int getPrice() {
		return price;
	}

	/* (non-Javadoc)
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {

		// Parcel data is positional, so this write order must match the read order in
		// createFromParcel exactly. Swapping two writes of the same type, say makeOrderTime and
		// payTime, would not fail but would silently exchange the values.
		dest.writeString(orderNo);//订单号
		dest.writeLong(makeOrderTime);//下单时间
		dest.writeLong(payTime);//支付时间
		dest.writeLong(callbackTime);//充值到账时间
		dest.writeInt(price);//充值金额
		dest.writeString(description);//名称
		dest.writeInt(platform);//平台
		dest.writeInt(callType);//类型
		dest.writeInt(payType);//支付类型
		dest.writeInt(payStatus);//支付状态
		dest.writeInt(chargeStatus);//充值状态
		dest.writeInt(userId);
		dest.writeInt(appId);
	}

	/**
	 * Android finds this field by the name CREATOR to rebuild records from a Parcel; being static,
	 * it is not part of Java serialization.
	 */
	public static Creator<PayRecord> CREATOR = new Creator<PayRecord>() {

		/* (non-Javadoc)
		 * @see android.os.Parcelable.Creator#createFromParcel(android.os.Parcel)
		 */
		@Override
		public PayRecord createFromParcel(Parcel source) {
			// Reads through the setters in the same sequence as writeToParcel writes, so a new
			// field must go at the same position in both.
			PayRecord record = new PayRecord();
			record.setOrderNo(source.readString());
			record.setMakeOrderTime(source.readLong());
			record.setPayTime(source.readLong());
			record.setCallbackTime(source.readLong());
			record.setPrice(source.readInt());
			record.setDescription(source.readString());
			record.setPlatform(source.readInt());
			record.setCallType(source.readInt());
			record.setPayType(source.readInt());
			record.setPayStatus(source.readInt());
			record.setChargeStatus(source.readInt());
			record.setUserId(source.readInt());
			record.setAppId(source.readInt());
			return record;
		}

		/* (non-Javadoc)
		 * @see android.os.Parcelable.Creator#newArray(int)
		 */
		@Override
		public PayRecord[] newArray(int size) {
			// Returns an array of nulls for the framework to fill.
			return new PayRecord[size];
		}
	};

	public int getUserId() {
		return userId;
	}

	public void setAppId(int appId) {
		this.appId = appId;
	}

	public void setCallType(int callType) {
		this.callType = callType;
	}

	public void setCallbackTime(long callbackTime) {
		this.callbackTime = callbackTime;
	}

	public void setChargeStatus(int chargeStatus) {
		this.chargeStatus = chargeStatus;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setMakeOrderTime(long createTime) {
		this.makeOrderTime = createTime;
	}

	public void setOrderNo(String orderNo) {
		this.orderNo = orderNo;
	}

	public void setPayStatus(int payStatus) {
		this.payStatus = payStatus;
	}

	public void setPayTime(long payTime) {
		this.payTime = payTime;
	}

	public void setPayType(int payType) {
		this.payType = payType;
	}

	public void setPlatform(int platform) {
		this.platform = platform;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	@Override
	public String toString() {
		// Unlike the other beans, the output ends with a space after the closing brace.
		return "PayRecord{" +
				"orderNo='" + orderNo + '\'' +
				", makeOrderTime=" + makeOrderTime +
				", payTime=" + payTime +
				", callbackTime=" + callbackTime +
				", price=" + price +
				", description='" + description + '\'' +
				", platform=" + platform +
				", callType=" + callType +
				", payType=" + payType +
				", payStatus=" + payStatus +
				", chargeStatus=" + chargeStatus +
				", userId=" + userId +
				", appId=" + appId +
				"} ";
	}
}
