package com.garmeren.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.dao.PersistStorage;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.model.Question;
import com.garmeren.android.model.User;
import com.squareup.otto.Subscribe;

/**
 * "Back up account" (ContainerActivity flag 44, from the settings list): walks the user through the
 * backup of the chain key. Three BackUpQuestionStepFragment steps take a question and answer each,
 * BackUpPassWordStepFragment takes the final answer (Done encrypts the key twice), and
 * BackUpQRcodeFragment shows the result as a QR code to save (Done saves it to the album and/or
 * the cloud). The steps hand the shared Question on over the bus, its index telling the next step.
 */
public class BackUpAccountFragment extends Fragment {
    /**
     * The one Question shared by all steps; each step fills in its part and moves the index on.
     */
    private Question mQuestion;
    /**
     * The step on screen. The Done menu and activity results go to it.
     */
    private Fragment current;

    public static BackUpAccountFragment newInstance() {
        return new BackUpAccountFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        EventBus.getBus().register(this);
        mQuestion = new Question();
        mQuestion.setIndex(0);
        // The key to back up is the signed-in user's, kept on the device when the user signed in.
        mQuestion.setPrivateKey(PersistStorage.getStorage("eos_keys_" + AppConfiguration.get().APP)
                .getString("_user_pvk" + AppConfiguration.get().ACCOUNT_ID, ""));
        mQuestion.setUserName(AppConfiguration.get().EOS_ACCOUNT_NAME);
        User host = UserProxy.getInstance().getHostUser();
        mQuestion.setFirstName(host != null ? host.FirstName : "");
        mQuestion.setAppName(AppConfiguration.get().APP);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout layout = new FrameLayout(getContext());
        layout.setId(R.id.container);
        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Shows the first step only when none is shown yet, so a rebuilt view does not restart the
        // walk.
        if (current == null) {
            show(BackUpQuestionStepFragment.newInstance(mQuestion));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getBus().unregister(this);
    }

    /**
     * A step finished: index 1 and 2 ask the next question, 3 the final answer, 4 shows the code.
     */
    @Subscribe
    public void whenStepDone(Question question) {
        // Only the Question this screen made moves it on; any other Question on the bus is
        // ignored.
        if (question != mQuestion) {
            return;
        }
        int index = question.getIndex();
        if (index == 1 || index == 2) {
            show(BackUpQuestionStepFragment.newInstance(mQuestion));
        } else if (index == 3) {
            show(BackUpPassWordStepFragment.newInstance(mQuestion));
        } else if (index == 4) {
            show(BackUpQRcodeFragment.newInstance(mQuestion));
        }
        // The Done item depends on the index, so the menu is rebuilt after each step.
        if (getActivity() != null) {
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    /**
     * Bus events can come after the state is saved, so the change is committed allowing state
     * loss.
     */
    private void show(Fragment step) {
        current = step;
        getChildFragmentManager().beginTransaction()
                .replace(R.id.container, step)
                .commitAllowingStateLoss();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Done exists only from the final-answer step on (index 3 and up).
        if (mQuestion.getIndex() >= 3) {
            inflater.inflate(R.menu.menu_action_done, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_done) {
            if (current instanceof BackUpPassWordStepFragment) {
                ((BackUpPassWordStepFragment) current).ItemSelected();
            } else if (current instanceof BackUpQRcodeFragment) {
                ((BackUpQRcodeFragment) current).onPost();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * ContainerActivity hands its results here; the code step's cloud save waits for one (phone
     * verification or sign-in).
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (current != null) {
            current.onActivityResult(requestCode, resultCode, data);
        }
    }
}
