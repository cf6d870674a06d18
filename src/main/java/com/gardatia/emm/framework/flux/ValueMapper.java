package com.gardatia.emm.framework.flux;

/**
 * Maps a value to another representation.
 */
public interface ValueMapper {

	Object map(Object arg);
}
