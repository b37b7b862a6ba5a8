package com.selronix.player.sync.api

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Interface Retrofit com todos os 15 endpoints do sistema PlayTV Push.
 *
 * Todas as chamadas via POST, exceto update_apk.php (GET).
 */
interface PlayTVApi {

    // POST /access.php
    @POST("access.php")
    suspend fun access(@Body request: AccessRequest): Response<AccessResponse>

    // POST /app_logs.php — Logs do app
    @POST("app_logs.php")
    suspend fun appLogs(@Body request: AppLogsRequest): Response<AppLogsResponse>

    // POST /device_info.php — Envia informações do dispositivo
    @POST("device_info.php")
    suspend fun deviceInfo(@Body request: DeviceInfoRequest): Response<DeviceInfoResponse>

    // POST /download_status.php — Status de download
    @POST("download_status.php")
    suspend fun downloadStatus(@Body request: DownloadStatusRequest): Response<DownloadStatusResponse>

    // POST /manifest.php — Manifesto
    @POST("manifest.php")
    suspend fun getManifest(@Body request: ManifestRequest): Response<ManifestResponse>

    // POST /health_check.php — Health check
    @POST("health_check.php")
    suspend fun healthCheck(@Body request: HealthCheckRequest): Response<HealthCheckResponse>

    // POST /login.php — Login
    @POST("login.php")
    suspend fun login(@Body request: LoginRequest): Response<LoginResponse>

    // POST /ping.php — Ping
    @POST("ping.php")
    suspend fun ping(@Body request: PingRequest): Response<PingResponse>

    // POST /radio_log.php — Histórico de reproduções
    @POST("radio_log.php")
    suspend fun radioLog(@Body request: RadioLogRequest): Response<RadioLogResponse>

    // POST /report_error.php — Relatório de erros
    @POST("report_error.php")
    suspend fun reportError(@Body request: ReportErrorRequest): Response<ReportErrorResponse>

    // POST /session.php — Status da sessão
    @POST("session.php")
    suspend fun session(@Body request: SessionRequest): Response<SessionResponse>

    // POST /sync_views.php — Sincroniza views
    @POST("sync_views.php")
    suspend fun syncViews(@Body request: SyncViewsRequest): Response<SyncViewsResponse>

    // POST /telemetry.php — Telemetria
    @POST("telemetry.php")
    suspend fun telemetry(@Body request: TelemetryRequest): Response<TelemetryResponse>

    // GET /update_apk.php — Check de update do APK
    // query params (não body)
    @GET("update_apk.php")
    suspend fun updateApk(
        @Query("package")      packageName: String,
        @Query("version_code") versionCode: Int,
        @Query("force")        force: Int = 0,
    ): Response<UpdateApkResponse>

    // POST /validate.php — Validação
    @POST("validate.php")
    suspend fun validate(@Body request: ValidateRequest): Response<ValidateResponse>
}
