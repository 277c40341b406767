package com.lanterio.lagu.daerah.papua.lengkap;

/**
 * Kind of player the screens ask AudioService for.
 */
public enum PlayerType { STREAM }
