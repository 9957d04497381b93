package com.ixdalio.rx.network.user

import com.ixdalio.rx.network.BaseResp

/**
 * The user's whole answer: the user and, from ApiUser.info, the counts the Mine tab shows.
 */
class UserModel : BaseResp() {
    var userInfo: UserInfoModel? = null
    var count: Count? = null

    /** The signed-in user, as UserManager stores it. */
    class UserInfoModel {
        var id: String = ""
        var loginName: String? = null
        var nickName: String? = null
        var realName: String = ""
        var mobile: String? = null
        var avatarUrl: String? = null
        var sex: String? = null
        var signature: String? = null
        var idCard: String = ""
        var cardFrontPhotoUrl: String? = null
        var cardBackPhotoUrl: String? = null
        var uploadIdCard: Int = 0
        var userType: String? = null
        /** The user type's certificates (SelectUserTypeActivity). */
        var certificateUrl: String? = null
        var personalCertificateUrl: String? = null
        var graduationCertificateUrl: String? = null
        var familyRegisterUrl: String? = null
        var isInternal: Boolean = false
        var isGatherFace: Int = 0
        var isNeedUpdate: Boolean = false
        var isUpdateTitle: Boolean = true
        var activePlatform: String? = null
        var platforms: List<PlatformIdsModel>? = null
        var accountList: List<AccountList>? = null
    }

    /** One of the accounts the user may switch to. */
    class AccountList {
        var id: String = ""
        var login_name: String = ""
        var nick_name: String? = null
        var avatar_url: String? = null
    }

    /** One of the service platforms the user belongs to. */
    class PlatformIdsModel {
        var platformId: String = ""
        var platformName: String = ""
    }

    /** The user's counts of the Mine tab: courses, classes, exams, unread messages, favours. */
    class Count {
        var course: Int = 0
        var classNum: Int = 0
        var examNum: Int = 0
        var message: Int = 0
        var favor: Int = 0
    }
}
