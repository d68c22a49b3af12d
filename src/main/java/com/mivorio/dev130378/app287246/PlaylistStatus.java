package com.mivorio.dev130378.app287246;

/** Progress of a playlist manager's load, expand and save work; persisted by name. */
public enum PlaylistStatus
{
   /**
    * Grouped by stage: loading states first, then expanding, then saving.
    */
   UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
   EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
