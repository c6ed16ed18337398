package com.dalneren.audio.audioconverter.billing

import android.util.Base64
import timber.log.Timber
import java.io.IOException
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.Signature
import java.security.SignatureException
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec

object BillingSecurity {
    private const val SIGNATURE_ALGORITHM = "SHA1withRSA"
    private const val KEY_FACTORY_ALGORITHM = "RSA"
    private const val BASE_64_ENCODED_PUBLIC_KEY =
        "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAisiVPk2McZLnky1ATkABBqHEF3rtWZRmS0WvNU6m56ttUuUFJO/FDxNsjgAGwa9k9IMJiBZ6gxt0WqP9JK8GRySZidffyOxz6bZzBQP2GekJMpFOz7Ck1JnyY434yUfcHry85NmrskNDATqR3AsSW7LNT9kTqMdVC8kH1T1I+rKQYQVGmHt2yL//CXGojcKTQz3KJQFAS+j4eKAWGQbbZ8w/ffM5IIilVzaToqNVNUP+ivk+9ec1Moumjfw+jg/9po2BBsR74mEbovUicZWDIlrCK9hQ+ema6N4WvKCgBt0Q7I+gYEvUSvLI4zZISmfYqJGqhp5Gvzub1ydm4UxIcQIDAQAB"

    /**
     * Essa é a verificação da assinatura da transação de compra. Cada compra
     * contém uma assinatura correspondente assinada com a chave privada da
     * desenvolvedora.
     *
     * @param productId identificador usado para reconhecer compras de teste
     * @param signedData o texto assinado
     * @param signature da transação.
     */

    fun verifyPurchase(
        productId: String?,
        signedData: String?,
        signature: String?
    ): Boolean {
        if (productId != null) {
            when (productId) {
                "android.test.canceled" ->
                    // Compra `canceled` em um ambiente de teste.
                    return true
                "android.test.refunded" ->
                    // Compra `refunded` em um ambiente de teste.
                    return true
                "android.test.item_unavailable" ->
                    // Compra da conta `item_unavailable` em um ambiente de teste
                    return true
                "android.test.purchased" ->
                    // Compra `purchased` em um ambiente de teste.
                    return true
                "transactionId.android.test.purchased" ->
                    // Compra `purchased` em um ambiente de teste.
                    return true
            }
        }
        if ((signedData == null) || signedData.isEmpty() ||
            BASE_64_ENCODED_PUBLIC_KEY.isEmpty() ||
            (signature == null) || signature.isEmpty()
        ) {
            Timber.w("Falha na verificação da compra: dados ausentes.")
            return false
        }
        return try {
            verify(
                generatePublicKey(BASE_64_ENCODED_PUBLIC_KEY),
                signedData,
                signature
            )
        } catch (e: IOException) {
            Timber.e("Erro ao gerar PublicKey da chave codificada: ${e.message}")
            false
        }
    }

    /**
     * Gera a public key (PublicKey) a partir do texto codificado em Base64 (String).
     *
     * @param encodedPublicKey de texto simples
     */
    private fun generatePublicKey(encodedPublicKey: String): PublicKey {
        return try {
            val decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT)
            val keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM)
            keyFactory.generatePublic(X509EncodedKeySpec(decodedKey))
        } catch (e: NoSuchAlgorithmException) {
            // "RSA" is guaranteed to be available.
            throw RuntimeException(e)
        } catch (e: InvalidKeySpecException) {
            val msg = "Especificação de chave inválida: $e"
            throw IOException(msg)
        }
    }

    /**
     * Verifica se as assinaturas de dados fornecidas correspondem à assinatura
     * gerada com a chave privada.
     *
     * @param publicKey chave pública associada à conta do desenvolvedor
     * @param signedData assinado
     * @param signature assinatura a ser verificada
     */
    private fun verify(
        publicKey: PublicKey,
        signedData: String,
        signature: String
    ): Boolean {
        val signatureBytes: ByteArray
        try {
            signatureBytes = Base64.decode(signature, Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            Timber.i("Falha na decodificação Base64.")
            return false
        }
        try {
            val signatureAlgorithm = Signature.getInstance(SIGNATURE_ALGORITHM)
            signatureAlgorithm.initVerify(publicKey)
            signatureAlgorithm.update(signedData.toByteArray())
            if (!signatureAlgorithm.verify(signatureBytes)) {
                Timber.w("Falha na verificação de assinatura...")
                return false
            }
            Timber.i("Tudo ok com a assinatura e o produto é autentico")
            return true
        } catch (e: NoSuchAlgorithmException) {
            // "SHA1withRSA" é garantido para estar disponível.
            throw RuntimeException(e)
        } catch (e: InvalidKeyException) {
            Timber.e("Especificação de chave inválida.")
        } catch (e: SignatureException) {
            Timber.e("Exceção de assinatura.")
        }
        return false
    }
}
