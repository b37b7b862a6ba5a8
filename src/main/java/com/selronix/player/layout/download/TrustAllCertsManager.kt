/*
 * Implements X509TrustManager by passing client checks, server checks and the accepted-issuer list
 * to the platform's default trust manager, so chains are judged as that default judges them.
 */
package com.selronix.player.layout.download

import java.security.KeyStore
import java.security.cert.X509Certificate

import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

class TrustAllCertsManager : X509TrustManager {
	// Certificates are checked by the platform's default trust manager
	private val defaultTrustManager: X509TrustManager =
		TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).run {
			// A null KeyStore loads the system's default CA set. first() throws if the factory
			// yields no X509TrustManager.
			init(null as KeyStore?)
			trustManagers.filterIsInstance<X509TrustManager>().first()
		}
	
	override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) {
		defaultTrustManager.checkClientTrusted(chain, authType)
	}
	
	override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
		defaultTrustManager.checkServerTrusted(chain, authType)
	}
	
	override fun getAcceptedIssuers(): Array<X509Certificate> = defaultTrustManager.acceptedIssuers
}
