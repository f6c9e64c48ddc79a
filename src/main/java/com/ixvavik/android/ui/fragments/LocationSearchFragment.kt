/*
 * Shows a searchable list of countries and passes the picked one to a SignViewModel scoped to the
 * host activity. onViewCreated branches on the host. Under MainActivity the fragment's own app bar
 * is hidden and the activity's generic toolbar is reused. Under SignActivity the fragment's bar is
 * shown. Both branches then call setupRecyclerView, which installs a LocationSearchAdapter over
 * IxvavikApp.countryModel.countries. The search field's watcher casts that adapter, so the adapter
 * has to be in place before any text arrives. A pick stores the country in the view model and
 * leaves through the host's own back mechanism.
 */
package com.ixvavik.android.ui.fragments

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.Navigation
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.ixvavik.android.IxvavikApp
import com.ixvavik.android.R
import com.ixvavik.android.model.CountryModel
import com.ixvavik.android.ui.MainActivity
import com.ixvavik.android.ui.SignActivity
import com.ixvavik.android.ui.adapters.LocationSearchAdapter
import com.ixvavik.android.viewmodel.SignViewModel
import org.jetbrains.anko.sdk27.coroutines.onClick

class LocationSearchFragment : Fragment() {
    /**
     * Obtained from the host activity rather than the fragment, so the chosen country outlives
     * this screen and can be read by other screens of that activity. It is set before
     * setupRecyclerView builds the click listeners that use it.
     */
    private lateinit var signViewModel: SignViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_location_search, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Any host other than these two activities skips toolbar, view model and adapter setup
        // alike.
        when (activity) {
            is MainActivity -> {
                signViewModel =
                    ViewModelProviders.of(activity as MainActivity).get(SignViewModel::class.java)
                // MainActivity supplies the bar here, so the fragment's bar is hidden and the
                // activity's toolbar is repurposed: title on, the three logos off.
                requireView().findViewById<AppBarLayout>(R.id.locationAppbar).visibility = View.GONE
                activity?.findViewById<TextView>(R.id.genericToolbarTitle)?.text =
                    getString(R.string.select_country)
                activity?.findViewById<TextView>(R.id.genericToolbarTitle)?.visibility =
                    View.VISIBLE
                activity?.findViewById<ImageView>(R.id.genericToolbarLogo)?.visibility =
                    View.GONE
                activity?.findViewById<ImageView>(R.id.radioToolbarLogo)?.visibility =
                    View.GONE
                activity?.findViewById<ImageView>(R.id.podcastToolbarLogo)?.visibility =
                    View.GONE
                // The left action becomes a clear icon that closes the screen through
                // MainActivity's popBackstack, the same exit a country pick takes.
                activity?.findViewById<ImageView>(R.id.genericToolbarActionLeft)
                    ?.setImageDrawable(
                        ContextCompat.getDrawable(
                            activity as MainActivity,
                            R.drawable.ic_clear_black
                        )
                    )
                activity?.findViewById<ImageView>(R.id.genericToolbarActionLeft)
                    ?.onClick {
                        (activity as MainActivity).popBackstack(null)
                    }
                activity?.findViewById<ImageView>(R.id.genericToolbarActionLeft)
                    ?.visibility =
                    View.VISIBLE

                // Only the argument matching the host is non-null, which is how setupRecyclerView
                // decides which adapter wiring to use.
                setupRecyclerView(activity as MainActivity, null)

            }
            is SignActivity -> {
                signViewModel =
                    ViewModelProviders.of(activity as SignActivity).get(SignViewModel::class.java)
                requireView().findViewById<AppBarLayout>(R.id.locationAppbar).visibility =
                    View.VISIBLE
                // In SignActivity the screen sits in a navigation graph, so the fragment's own
                // toolbar pops the NavController instead.
                requireView().findViewById<ImageView>(R.id.locationToolbarActionLeft)
                    ?.onClick {
                        Navigation.findNavController(view).popBackStack()
                    }
                setupRecyclerView(null, activity as SignActivity)
            }
        }

        requireView().findViewById<EditText>(R.id.etLocationSearch)
            .addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(text: Editable?) {
                    // Input is trimmed before filtering, so "  Fr " filters by "Fr".
                    // Whitespace-only input is not empty and reaches filterItem as "". Only a
                    // truly empty field restores the full list through setWholeList.
                    if (!text.isNullOrEmpty()) {
                        (requireView().findViewById<RecyclerView>(R.id.rvLocationSearchResults).adapter
                                as LocationSearchAdapter).filterItem(text.toString().trim())
                    } else {
                        (requireView().findViewById<RecyclerView>(R.id.rvLocationSearchResults).adapter
                                as LocationSearchAdapter).setWholeList()
                    }
                }

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            })

        val searchIcon = requireView().findViewById<ImageView>(R.id.ivLocationSearch)
        // Clearing the field fires afterTextChanged with empty text, which restores the whole
        // list.
        searchIcon.onClick {
            requireView().findViewById<EditText>(R.id.etLocationSearch)
                .setText("")
        }
    }

    /**
     * The layout manager and the divider are set on every call. The adapter is set only in the
     * branch for whichever argument is non-null, and if both are non-null only the MainActivity
     * branch runs.
     */
    private fun setupRecyclerView(mainActivity: MainActivity?, signActivity: SignActivity?) {
        requireView().findViewById<RecyclerView>(R.id.rvLocationSearchResults).layoutManager =
            LinearLayoutManager(activity)
        val dividerItemDecoration = DividerItemDecoration(
            requireView().findViewById<RecyclerView>(R.id.rvLocationSearchResults).context,
            DividerItemDecoration.VERTICAL
        )
        requireView().findViewById<RecyclerView>(R.id.rvLocationSearchResults)
            .addItemDecoration(dividerItemDecoration)
        if (mainActivity != null) {
            requireView().findViewById<RecyclerView>(R.id.rvLocationSearchResults).adapter =
                LocationSearchAdapter(
                    IxvavikApp.countryModel.countries,
                    activity as MainActivity,
                    object : LocationSearchAdapter.OnClickListener {
                        // Writes the choice to the shared view model first, so it is stored before
                        // the screen is popped.
                        override fun onClick(country: CountryModel) {
                            signViewModel.setCountry(country)
                            (activity as MainActivity).popBackstack(null)
                        }
                    })
        } else if (signActivity != null) {
            requireView().findViewById<RecyclerView>(R.id.rvLocationSearchResults).adapter =
                LocationSearchAdapter(
                    IxvavikApp.countryModel.countries, activity as SignActivity,
                    object : LocationSearchAdapter.OnClickListener {
                        override fun onClick(country: CountryModel) {
                            signViewModel.setCountry(country)
                            // view?.let keeps the pop from running if the view is already gone
                            // when the click arrives.
                            view?.let { Navigation.findNavController(it).popBackStack() }
                        }
                    })
        }
    }
}
