package arcade.simulator.plc.plcopen;

/**
 * Each version where additional custom GUID data is defined (like SFC step comments) is defined here.<br>
 * The classes contain constants keyed to their location in the PLCopen xml standard.<br>
 * The subclasses should then specify the exact version of codesys the GUIDs and addData entry indexing is correct for.
 *
 */
public class CoDeSysGUIDConstants {
	//Some examples using the 3.5 version:
	public static class CODESYS_3_5_CONSTANTS {
		//sfc
		
		//the addData entries and their GUIDs
		public static final String SFC_STEP_NAME_GUID = "38391c6d-6d4a-42f8-8ee7-9f45e5adafa8";
		public static final String SFC_STEP_INITIAL_GUID = "6844a48e-46c2-4cc8-a185-a478f3b99cc0";
		public static final String SFC_STEP_ACTIVE_ACTION_GUID = "700a583f-b4d4-43e4-8c14-629c7cd3bec8";
		public static final String SFC_STEP_COMMENT_GUID = "7d894980-aeea-405c-a0f6-e2b26429c58f";
		public static final String SFC_STEP_ENTRY_ACTION_GUID = "a6b08bd8-b696-47e3-9cbf-7408b61c9ff8";
		public static final String SFC_STEP_EXIT_ACTION_GUID = "a2621e18-7de3-4ea6-ae6d-89e9e0b7befd";
		public static final String SFC_STEP_MIN_ACTIVE_DURATION_GUID = "cacf1a68-236e-47c2-b7b1-1cf9199718cb";
		public static final String SFC_STEP_MAX_ACTIVE_DURATION_GUID = "b693554c-1b01-4a8d-afde-9e3a46f7465d";
		
		public static final String SFC_TRANSITION_EXPRESSION_GUID = "38391c6d-6d4a-42f8-8ee7-9f45e5adafa8";
		public static final String SFC_TRANSITION_COMMENT_GUID = "7d894980-aeea-405c-a0f6-e2b26429c58f";
		
		public static final String SFC_JUMP_TARGET_GUID = "38391c6d-6d4a-42f8-8ee7-9f45e5adafa8";
		
		public static final String SFC_ACTIONBLOCK_VARIABLE_GUID = "38391c6d-6d4a-42f8-8ee7-9f45e5adafa8";
		public static final String SFC_ACTIONBLOCK_QUALIFIER_GUID = "e174fc0d-80b0-4a9e-a530-ca239c249a50";

		public static final String SFC_SELDIV_NAME_GUID = "38391c6d-6d4a-42f8-8ee7-9f45e5adafa8";
	}
}
