package com.netease.unisdk.ngvoice2.extend;

public final class R {
	private R(){

	}

	public static final class string {
		public static final int ngvoice_cancel = 2131559241;
		public static final int ngvoice_confirm = 2131559242;
		private string(){}
	}

}
