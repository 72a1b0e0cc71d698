/*
 * Declares RegisterActivity, opened by the Register button, with nothing beyond AppCompatActivity.
 */
package com.midazo.hoki55

import androidx.appcompat.app.AppCompatActivity

class RegisterActivity : AppCompatActivity()
