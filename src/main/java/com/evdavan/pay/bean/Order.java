/*
 * Holds order number, price, description, server id and an extra string, with the strings starting
 * empty. setDescription and setExt ignore null and trim, so setDescription("  Gold  ") stores
 * "Gold". setOrderNo stores its argument as given, null included.
 */
package com.evdavan.pay.bean;

public class Order{
	
	private String order = "";
	private int price;
	private String description = "";
	private int serverId;
	private String ext = "";

	public String getDescription() {
		return description;
	}

	public String getExt() {
		return ext;
	}

	public String getOrder() {
		return order;
	}

	public int getPrice() {
		return price;
	}

	public int getServerId() {
		return serverId;
	}

	public void setDescription(String description) {
		if (description != null) {
			this.description = description.trim();
		}
	}

	public void setExt(String ext) {
		if (ext != null) {
			this.ext = ext.trim();
		}
	}

	public void setOrderNo(String order) {
		this.order = order;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	public void setServerId(int serverId) {
		this.serverId = serverId;
	}

    @Override
    public String toString() {
        return "Order{" +
                "order='" + this.order + '\'' +
                ", price=" + this.price +
                ", description='" + this.description + '\'' +
                ", serverId=" + this.serverId +
                ", ext='" + this.ext + '\'' +
                '}';
    }
}
