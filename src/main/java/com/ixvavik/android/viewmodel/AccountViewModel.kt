/*
 * Passes user update requests straight to its own AccountRepository and returns that repository's
 * LiveData without changing or storing it.
 */
package com.ixvavik.android.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.ixvavik.android.model.UserModel
import com.ixvavik.android.repository.AccountRepository

class AccountViewModel : ViewModel() {

    private val accountRepository = AccountRepository()

    /**
     * Nothing is cached here, so each call hands back whatever LiveData the repository produces.
     */
    fun updateUser(requestParams: Map<String, String>): LiveData<UserModel> = accountRepository.updateUser(requestParams)

}
