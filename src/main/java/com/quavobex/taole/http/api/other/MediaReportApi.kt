/*
 * Builds a report request to media/media_report/ from five optional strings: store name, event
 * name, channel id, user id and a related message. Each is set by a chained setter that accepts
 * null and stays null if never called. The Bean holds the returned record, including callback
 * parameter, response and URL, creation time, a count and a remark, all nullable and exposed only
 * through plain getters.
 */
package com.quavobex.taole.http.api.other

import com.hjq.http.config.IRequestApi

class MediaReportApi : IRequestApi{

    override fun getApi(): String {
        return "media/media_report/"
    }

    private var store_name:String? = null

    /**
     * The parameter shares the field's name, so this. is what makes the assignment reach the field
     * instead of the parameter.
     */
    fun setStoreName(store_name:String?):MediaReportApi{
        this.store_name = store_name
        return this
    }

    private var event_name:String? = null

    fun setEventName(eventName:String?):MediaReportApi{
        this.event_name = eventName
        return this
    }

    private var channel_id:String? = null

    fun setChannelId(channelId:String?):MediaReportApi{
        this.channel_id = channelId
        return this
    }

    private var user_id:String? = null

    fun setUserId(userId:String?):MediaReportApi{
        this.user_id = userId
        return this
    }

    private var related_msg:String? = null

    fun setRelatedMsg(relatedMsg:String?):MediaReportApi{
        this.related_msg = relatedMsg
        return this
    }

    /**
     * Has no setters; its fields change only by being filled from outside, and every getter
     * returns null for a value that never arrived.
     */
    class Bean{
        private var callback_parameter:String? =null
        private var callback_response:String? = null
        private var callback_url:String? = null
        private var channel_id:String? = null
        private var create_time:String? = null
        private var event_name:String? = null
        /**
         * Unlike the string ids elsewhere in this request, the record id here is an Int.
         */
        private var Id:Int? = null
        private var num:Int? = null
        private var related_msg:String? = null
        private var remark:String? = null
        /**
         * A Long, unlike the string create_time, so the two hold their values in different forms.
         */
        private var ts:Long? = null
        private var user_id:String? = null

        fun getId():Int?{
            return Id
        }

        fun getCallbackParameter():String?{
            return callback_parameter
        }

        fun getCallbackResponse():String?{
            return callback_response
        }

        fun getCallbackUrl():String?{
            return callback_url
        }

        fun getChannelId():String?{
            return channel_id
        }

        fun getCreateTime():String?{
            return create_time
        }

        fun getEventName():String?{
            return event_name
        }

        fun getNum():Int?{
            return num
        }

        fun getRelatedMsg():String?{
            return related_msg
        }

        fun getRemark():String?{
            return remark
        }

        fun getTs():Long?{
            return ts
        }

        fun getUserId():String?{
            return user_id
        }
    }

}
