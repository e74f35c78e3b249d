package com.mivorio.dev665279.app990113;

/**
 * The cache service as its binder hands it out. Clients cast it to AudioCacheService.
 */
interface AudioCacheController {
}
