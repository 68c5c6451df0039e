/*
 * Builds a request to the fixed path "product/detail/" that is keyed by a product id. The id can
 * only be set through the chained setProductId. The nested Bean mirrors the detail response,
 * including a feature list and a guarantee block. toProductDetailBean copies all of it into a new
 * ProductDetailBean, so the caller works with that model rather than the response classes.
 */
package com.quavobex.taole.http.api.product

import com.hjq.http.config.IRequestApi
import com.quavobex.taole.http.model.ProductDetailBean

class ProductDetailApi : IRequestApi {

    /**
     * The private setter means outside code can only change the id through setProductId. It stays
     * "" until then.
     */
    var productId: String = ""
        private set

    /**
     * Returns this so the id can be set while building the request in one expression.
     */
    fun setProductId(productId: String): ProductDetailApi {
        this.productId = productId
        return this
    }

    override fun getApi(): String {
        return "product/detail/"
    }

    class Bean {
        val id: String = ""
        val name: String = ""
        val price: String = ""
        val originalPrice: String = ""
        val imageUrl: String = ""
        val imageUrls: List<String> = emptyList()
        val brand: String = ""
        val spec: String = ""
        val description: String = ""
        val descriptionImageUrl: String = ""
        /**
         * Every field has a non-null default: an empty string or list, zero, false, or an empty
         * GuaranteeInfo.
         */
        val features: List<FeatureInfo> = emptyList()
        val guarantee: GuaranteeInfo = GuaranteeInfo()
        val stock: Int = 0
        val isPreSale: Boolean = false
        val deliveryTime: String = ""
        val categoryId: String = ""

        class FeatureInfo {
            val id: String = ""
            val title: String = ""
            val description: String = ""
        }

        class GuaranteeInfo {
            val purchaseNotice: String = ""
            val service: String = ""
            val afterSaleRule: String = ""
        }

        // 转换为 ProductDetailBean
        fun toProductDetailBean(): ProductDetailBean {
            // Scalars and imageUrls are passed through as they are. Each FeatureInfo becomes a new
            // ProductFeature in the same order, so an empty list stays empty. The guarantee's
            // three strings are copied into a new ProductGuarantee.
            return ProductDetailBean(
                id = id,
                name = name,
                price = price,
                originalPrice = originalPrice,
                imageUrl = imageUrl,
                imageUrls = imageUrls,
                brand = brand,
                spec = spec,
                description = description,
                descriptionImageUrl = descriptionImageUrl,
                features = features.map { feature ->
                    ProductDetailBean.ProductFeature(
                        id = feature.id,
                        title = feature.title,
                        description = feature.description
                    )
                },
                guarantee = ProductDetailBean.ProductGuarantee(
                    purchaseNotice = guarantee.purchaseNotice,
                    service = guarantee.service,
                    afterSaleRule = guarantee.afterSaleRule
                ),
                stock = stock,
                isPreSale = isPreSale,
                deliveryTime = deliveryTime,
                categoryId = categoryId
            )
        }
    }


}
