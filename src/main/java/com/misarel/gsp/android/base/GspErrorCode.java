package com.misarel.gsp.android.base;

/**
 * Result codes handed to the SDK's callbacks; getValue() is the number reported to the servers.
 */
public enum GspErrorCode {
	/**
	 * Codes are grouped by hundreds: 0-3 general, 100s module start-up, 200s transactions.
	 */
	SUCCESS(0),
	UNKNOWN(1),
	NET_ERROR(2),
	INVALID_ARGUMENT(3),
	MODULE_ERROR(100),
	MODULE_AD_INIT_FAILURE(101),
	MODULE_NOTIFICATION_INIT_FAILURE(102),
	MODULE_DC_INIT_FAILURE(103),
	MODULE_CUSTOMER_SUPPORT_INIT_FAILURE(104),
	TRANSACTION_INIT_FAILURE(200),
	TRANSACTION_CONSUMER_FAILURE(201),
	TRANSACTION_DUPLICATED_ORDER(202);

	private final int value;

	private GspErrorCode(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
