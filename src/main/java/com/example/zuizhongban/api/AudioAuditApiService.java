package com.example.zuizhongban.api;

/**
 * Retrofit service of the audio audit backend. The audit client (util.AudioAuditBackendManager) has its
 * backend communication switched off and sends no request, so no endpoint is declared.
 */
public interface AudioAuditApiService {
}
