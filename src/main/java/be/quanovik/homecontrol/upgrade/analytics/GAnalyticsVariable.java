/*
 * Defines the names and numeric codes for upgrade analytics events, all under the "UPGRADE"
 * category. Each nested class gives an event name through getName() and a VALUE enum in which
 * every constant overrides getValue() to return a fixed integer code. LABEL_TYPE supplies string
 * labels in the same pattern. GAnalytics looks up failure constants with VALUE.valueOf(status
 * message), so constant names must match those messages exactly.
 */
package be.quanovik.homecontrol.upgrade.analytics;

public class GAnalyticsVariable {
	
	/**
	 * Each constant returns its label text: TRIGGER gives "trigger", ERROR gives "error".
	 */
	public enum LABEL_TYPE {
		TRIGGER  {
			@Override
			public String getValue() {
				return "trigger";
			}
		},
		ERROR  {
			@Override
			public String getValue() {
				return "error";
			}
		};
		
		public abstract String getValue();
	}
	
	public static final String UPGRADE_CATEGORY = "UPGRADE";

	public static class UpgradePoll {

		public static String getName() {
			return "UPGRADE_POLL";
		}
		
		/**
		 * Codes are hard-coded per constant rather than taken from ordinal(), so reordering the
		 * constants leaves the reported numbers unchanged.
		 */
		public enum VALUE {
			MANUAL {
				@Override
				public int getValue() {
					return 0;
				}
			},
			SCHEDULED {
				@Override
				public int getValue() {
					return 1;
				}
			};
			public abstract int getValue();
		}
	}
	
	public static class UpgradeStart {
		
		public static String getName() {
			return "UPGRADE_START";
		}
		
		/**
		 * USER reports 0, FORCED 1 and FORCEDSILENT 2.
		 */
		public enum VALUE {
			USER {
				@Override
				public int getValue() {
					return 0;
				}
			},
			FORCED {
				@Override
				public int getValue() {
					return 1;
				}
			},
			FORCEDSILENT {
				@Override
				public int getValue() {
					return 2;
				}
			};
			public abstract int getValue();
		}
	}

	public static class UpgradeInstallFailed {

		public static String getName() {
			return "UPGRADE_INSTALL_FAIL";
		}
		
		/**
		 * GAnalytics resolves image download and verification failures here by name, so each such
		 * status message must equal one of these constant names.
		 */
		public enum VALUE {
			ERR_USB_MOUNTED {
				@Override
				public int getValue() {
					return 0;
				}
			},
			ERR_REMOTE_CERT_FAILED {
				@Override
				public int getValue() {
					return 1;
				}
			},
			ERR_URI_NOT_AVAIL {
				@Override
				public int getValue() {
					return 2;
				}
			},
			ERR_DOWNLOAD_FAILED_STORAGE {
				@Override
				public int getValue() {
					return 3;
				}
			},
			ERR_DOWNLOAD_FAILED_CHECKSUM {
				@Override
				public int getValue() {
					return 4;
				}
			},
			ERR_VERIFYPACKAGE_FAILED {
				@Override
				public int getValue() {
					return 5;
				}
			},
			ERR_DOWNLOAD_FAILED {
				@Override
				public int getValue() {
					return 6;
				}
			};
			public abstract int getValue();
		}
	}

	public static class UpgradeVerificationFailed {

		public static String getName() {
			return "UPGRADE_VERIFICATION_FAIL";
		}
		
		/**
		 * Uses the same names and codes 0 to 6 as the install-failure enum, so a given message
		 * gives the same number whichever enum resolves it.
		 */
		public enum VALUE {
			ERR_USB_MOUNTED {
				@Override
				public int getValue() {
					return 0;
				}
			},
			ERR_REMOTE_CERT_FAILED {
				@Override
				public int getValue() {
					return 1;
				}
			},
			ERR_URI_NOT_AVAIL {
				@Override
				public int getValue() {
					return 2;
				}
			},
			ERR_DOWNLOAD_FAILED_STORAGE {
				@Override
				public int getValue() {
					return 3;
				}
			},
			ERR_DOWNLOAD_FAILED_CHECKSUM {
				@Override
				public int getValue() {
					return 4;
				}
			},
			ERR_VERIFYPACKAGE_FAILED {
				@Override
				public int getValue() {
					return 5;
				}
			},				
			ERR_DOWNLOAD_FAILED {
				@Override
				public int getValue() {
					return 6;
				}
			};
			public abstract int getValue();
		}
	}
	
	public static class UpgradeInstallSuccessful {
		
		public static String getName() {
			return "UPGRADE_SUCCESS";
		}
		
		public enum VALUE {
			/**
			 * The outcome is a 0/1 code: FAILED is 0, SUCCESSFUL is 1.
			 */
			FAILED {
				@Override
				public int getValue() {
					return 0;
				}
			},
			SUCCESSFUL {
				@Override
				public int getValue() {
					return 1;
				}
			};
			public abstract int getValue();
		}
	}

}
