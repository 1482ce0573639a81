/*
 * Lists the three roles a chat message can carry: user, assistant or system.
 */
package org.bravorix.android.features.aicoach.data.model

enum class MessageRole { USER, ASSISTANT, SYSTEM }
