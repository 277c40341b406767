package com.lanterio.lagu.daerah.papua.lengkap;

/**
 * Field type only: the screens keep a reference of this type and only ever set it to null.
 */
public class AudioCacheControl {
}
