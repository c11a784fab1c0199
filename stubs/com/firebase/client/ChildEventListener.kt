// Stand-in for the legacy Firebase client's ChildEventListener: callbacks for a location's children.
package com.firebase.client

interface ChildEventListener {
    fun onChildAdded(snapshot: DataSnapshot?, previousChildName: String?)
    fun onChildChanged(snapshot: DataSnapshot?, previousChildName: String?)
    fun onChildRemoved(snapshot: DataSnapshot?)
    fun onChildMoved(snapshot: DataSnapshot?, previousChildName: String?)
    fun onCancelled(error: FirebaseError?)
}
