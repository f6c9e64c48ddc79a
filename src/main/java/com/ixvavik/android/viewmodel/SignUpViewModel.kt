/*
 * Hands sign-up, login and user-check request maps straight to one repository and returns the
 * repository's LiveData unchanged, without reading or caching any result.
 */
package com.ixvavik.android.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel

import com.ixvavik.android.model.Success
import com.ixvavik.android.model.auth.SignModel
import com.ixvavik.android.repository.SignUpRepository

class SignUpViewModel : ViewModel() {

    /**
     * Created with the ViewModel, so all three calls share one repository for the ViewModel's
     * lifetime.
     */
    private val signUpRepository = SignUpRepository()

    fun registerUser(requestParams: Map<String, String>): LiveData<SignModel> {

        return signUpRepository.registerUser(requestParams)
    }

    fun loginUser(requestParams: Map<String, String>): LiveData<SignModel> {

        return signUpRepository.loginUser(requestParams)
    }

    /**
     * Unlike the two sign calls, this yields a Success result rather than a SignModel.
     */
    fun checkUser(requestParams: Map<String, String>): LiveData<Success> {

        return signUpRepository.checkUser(requestParams)
    }
}
