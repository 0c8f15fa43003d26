/*
 * Serializable data holder of mutable fields, nearly all strings defaulting to "", plus lists that
 * may nest further RsfModel items.
 */
package com.beldevan.ngo.utils

import java.io.Serializable

/**
 * Java serialization of an instance also writes arrayListBatchData, so each nested RsfModel in it
 * is serialized recursively along with the parent.
 */
class RsfModel : Serializable {
    var arrayList: ArrayList<String> = ArrayList()
    /**
     * Unlike arrayList, which starts empty, this and arrayListBatchData start null and need a null
     * check before use.
     */
    var arrayListPacket: ArrayList<String>? = null
    var arrayListBatchData: ArrayList<RsfModel>? = null
    var buildingId: String = ""
    var buildingName: String = ""
    var address: String = ""
    var branchDetails: String = ""
    var mail: String = ""
    var name: String = ""
    var resName: String = ""
    var tarrif: String = ""
    var total: String = ""
    var date1: String = ""
    var date2: String = ""
    var id: String = ""
    var advance: String = ""
    var due: String = ""
    var room_no: String = ""
    var image: String = ""
    var remark: String = ""
    var status: String = ""
    var availability: String = ""
    var bed_details: String = ""
    var bed_count: String = ""
    /**
     * selected is the only Boolean field and starts false.
     */
    var selected = false
    var vacant_count: String = ""
    var phone: String = ""
    var fatherName: String = ""
    var gender: String = ""
    var pdf: String = ""
    var receipt_no: String = ""
    var whatsAppUrl: String = ""
    var dob: String = ""
    var amenities: String = ""
    var json: String = ""
    var paymentDate: String = ""
    var paymentAmount: String = ""

}
