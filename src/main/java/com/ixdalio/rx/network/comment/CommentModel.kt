package com.ixdalio.rx.network.comment

/** One comment as ApiComment.list answers it. */
class CommentModel {
    var id: String = ""
    var nickName: String = ""
    var content: String = ""
    var createTime: String = ""
}
