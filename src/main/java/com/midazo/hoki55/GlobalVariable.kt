package com.midazo.hoki55

class GlobalVariable {
    val web_id = "55"
    val fromWhere = "android"
    //RSA 2048 public key (X.509, Base64) that the login token is encrypted with
    val pubKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAqW7VmR6nN0OwbvBjzuDgeeLlWpS5ap2W85xop+lKygMc8EQ+Rgs71zBOCmq4o+vHHaGbQ2d/8hd7lxtSS/56d1K/XL8fd6K3dlwJUsF6SabzBHlsI7rs4KvC0wmupl4USMilyEwrh5InAyPy+pT4VNhnyZEzMzzmCpYNUiJWITVY/TbO6cj7ajjrRKVr0/V8A9Y7o6YXNzWY27adWvW980LGq2O+BtnC12UPZb4CQ26x3RaLByD669dICS6Du0xCdwmnP4fZOjjBFkhENL3EKx8v6dONK2ROo/aA0vR6t1EuEaOhr7nqBcsJucDDLVNeFPw2520SX/QLzJuP/hSQ7wIDAQAB"
}
