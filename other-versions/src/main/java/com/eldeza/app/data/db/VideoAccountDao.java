/*
 * Declares the data-access calls for stored video accounts: two methods return Flow streams (all
 * accounts, or one platform's), and the rest take a Continuation and are named for reading,
 * counting, upserting, remark edits, primary selection and deletion.
 */
package com.eldeza.app.data.db;

import ac.Continuation;

import cd.Flow;

public interface VideoAccountDao {
    Flow observeAccounts();

    Flow observeAccountsOf(String platform);

    Object getAccounts(Continuation continuation);

    Object countOf(String platform, Continuation continuation);

    Object upsert(VideoAccountEntity videoAccountEntity, Continuation continuation);

    Object updateRemark(String id, String remark, Continuation continuation);

    Object clearPlatform(String platform, Continuation continuation);

    Object setPrimary(String platform, String id, Continuation continuation);

    Object deleteById(String id, Continuation continuation);

    Object getActive(String platform, Continuation continuation);
}
